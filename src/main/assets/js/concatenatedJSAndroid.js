// The reader's script in every chapter page (injected by ReaderWebServerInjectionHelper): the
// window modules that the reader calls (JSUtils.Functions) and the messages that it handles
// (AndroidJSIntfImpl.postMessage).
(function () {
    if (window.AnnotationModule) { return; }

    var HIGHLIGHT_CLASS = "mhe-annotation";

    // Messages go to the reader as (module, JSON); a page in a page spread's iframe names it.
    function post(module, message) {
        if (window.frameElement && window.frameElement.id) { message.iframeID = window.frameElement.id; }
        if (window.Android) { Android.postMessage(module, JSON.stringify(message)); }
    }

    // A query parameter of the page's URL (the reader may join a second one with "?").
    function param(name) {
        var m = new RegExp("[?&]" + name + "=([^&?#]*)").exec(window.location.href);
        return m ? decodeURIComponent(m[1].replace(/\+/g, " ")) : null;
    }

    function rectOf(range) {
        var r = range.getBoundingClientRect();
        return { top: r.top, bottom: r.bottom, left: r.left, right: r.right };
    }

    // Replies that the reader sends back with asyncReturn.response(id, data).
    var callbacks = {}, lastId = 0;
    window.asyncReturn = {
        request: function (module, message, callback) {
            message.asyncReturnId = "async-" + (++lastId);
            callbacks[message.asyncReturnId] = callback;
            post(module, message);
        },
        response: function (id, data) {
            var callback = callbacks[id];
            delete callbacks[id];
            if (callback) { callback(data); }
        }
    };

    // Text positions: character offsets in the body's text, which the highlight spans leave as
    // they are. Math (before and after MathJax), scripts, styles and credits are not counted.
    function counted(node) {
        for (var el = node.parentNode; el && el !== document.body; el = el.parentNode) {
            if (/^(script|style|math)$/i.test(el.localName) || /MathJax|mhe-asset-credit/.test(el.getAttribute("class"))) {
                return NodeFilter.FILTER_REJECT;
            }
        }
        return NodeFilter.FILTER_ACCEPT;
    }

    function textNodes() {
        var nodes = [], walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, { acceptNode: counted }, false);
        while (walker.nextNode()) { nodes.push(walker.currentNode); }
        return nodes;
    }

    function offsetOf(container, offset) {
        var nodes = textNodes(), pos = 0, point = document.createRange();
        point.setStart(container, offset);
        for (var i = 0; i < nodes.length; i++) {
            if (nodes[i] === container) { return pos + offset; }
            if (point.comparePoint(nodes[i], 0) >= 0) { return pos; }
            pos += nodes[i].data.length;
        }
        return pos;
    }

    // Wraps the text between two offsets in spans and returns them.
    function wrap(start, end, className, id) {
        var spans = [], pos = 0, nodes = textNodes();
        for (var i = 0; i < nodes.length && pos < end; i++) {
            var node = nodes[i], length = node.data.length, from = Math.max(start - pos, 0), to = Math.min(end - pos, length);
            pos += length;
            if (from >= to || !node.data.substring(from, to).trim()) { continue; }
            if (to < length) { node.splitText(to); }
            if (from > 0) { node = node.splitText(from); }
            var span = document.createElement("span");
            span.className = className;
            if (id) { span.setAttribute("data-annotation-id", id); }
            node.parentNode.replaceChild(span, node);
            span.appendChild(node);
            spans.push(span);
        }
        return spans;
    }

    function unwrap(className) {
        var spans = document.querySelectorAll("." + className);
        for (var i = 0; i < spans.length; i++) {
            var span = spans[i], parent = span.parentNode;
            while (span.firstChild) { parent.insertBefore(span.firstChild, span); }
            parent.removeChild(span);
            parent.normalize();
        }
    }

    // Highlights, notes and placemarks kept for this page under their ids.
    window.AnnotationModule = (function () {
        var annotations = {}, selection = null, shownAnnotation = false;

        function copy(annotation, id) {
            var result = {};
            for (var key in annotation) { if (key !== "$id") { result[key] = annotation[key]; } }
            if (id) { result.$id = id; }
            return result;
        }

        function render() {
            var icons = document.querySelectorAll(".mhe-note-icon,.mhe-placemark-icon");
            for (var i = 0; i < icons.length; i++) { icons[i].parentNode.removeChild(icons[i]); }
            unwrap(HIGHLIGHT_CLASS);
            var failed = [];
            for (var id in annotations) {
                var a = annotations[id], at = /^(\d+),(\d+)$/.exec(a.cfi || "");
                if (a.detached) { continue; }
                var spans = at ? wrap(+at[1], +at[2], HIGHLIGHT_CLASS + (a.highlight ? " " + a.color : ""), id) : [];
                if (!spans.length) { failed.push(id); continue; }
                var last = spans[spans.length - 1];
                if (a.note) { last.parentNode.insertBefore(icon("mhe-note-icon", id), last.nextSibling); }
                if (a.placemarkText) { spans[0].parentNode.insertBefore(icon("mhe-placemark-icon", id), spans[0]); }
            }
            if (failed.length) { post("annotationModule", { action: "annotationsFailed", content: failed }); }
            var target = param("annotation");
            if (target && !shownAnnotation) {
                var first = document.querySelector("[data-annotation-id='" + target + "']");
                if (first) { shownAnnotation = true; first.scrollIntoView(); }
            }
        }

        function icon(className, id) {
            var span = document.createElement("span");
            span.className = className;
            span.setAttribute("data-annotation-id", id);
            return span;
        }

        function save(id, annotation) {
            if (annotation) { annotations[id] = annotation; } else { delete annotations[id]; }
            post("annotationModule", { action: "saveAnnotations", content: annotations });
            if (annotation) { post("reportingModule", { highlight: copy(annotation, id) }); }
            render();
            window.getSelection().removeAllRanges();
        }

        function showMenu(annotation, range) {
            selection = annotation;
            var content = { selection: annotation, location: rectOf(range) };
            post("annotationModule", { action: "updateSelection", content: content });
            post("annotationModule", { action: "showContextMenu", content: content });
        }

        // A text selection offers the menu for a new annotation.
        var timer = null;
        document.addEventListener("selectionchange", function () {
            clearTimeout(timer);
            timer = setTimeout(function () {
                var s = window.getSelection();
                if (!s.rangeCount || s.isCollapsed || !s.toString().trim()) {
                    if (selection) { selection = null; post("annotationModule", { action: "dismissContextMenu" }); }
                    return;
                }
                var range = s.getRangeAt(0);
                showMenu({ text: s.toString(), cfi: offsetOf(range.startContainer, range.startOffset) + "," +
                        offsetOf(range.endContainer, range.endOffset) }, range);
            }, 300);
        });

        // A tap on an annotation offers the menu for it.
        document.addEventListener("click", function (e) {
            var el = e.target.closest ? e.target.closest("[data-annotation-id]") : null;
            var id = el && el.getAttribute("data-annotation-id");
            if (id && annotations[id]) {
                var range = document.createRange();
                range.selectNode(el);
                showMenu(copy(annotations[id], id), range);
            }
        });

        return {
            // The page's annotations as the reader keeps them (id -> annotation).
            updateAnnotations: function (data) {
                annotations = data || {};
                render();
            },
            // The menu's choice: {color, highlight, selection}, {placemark, selection} or
            // {noteText, selection}.
            contextMenuDismissed: function (props) {
                var chosen = props.selection || selection;
                if (!chosen) { return; }
                var id = chosen.$id, annotation = copy(id && annotations[id] ? annotations[id] : chosen);
                if (props.color) {
                    var same = annotation.highlight && annotation.color === props.color;
                    annotation.highlight = !same;
                    annotation.color = props.color;
                }
                if (props.placemark) { annotation.placemarkText = annotation.placemarkText ? "" : annotation.text; }
                if ("noteText" in props) { annotation.note = props.noteText; }
                annotation.modifiedDate = Date.now();
                var keep = annotation.highlight || annotation.note || annotation.placemarkText;
                selection = null;
                if (id) {
                    save(id, keep ? annotation : null);
                } else if (keep) {
                    annotation.createdDate = annotation.modifiedDate;
                    asyncReturn.request("annotationModule", { action: "getNewFirebaseID" }, function (newId) {
                        save(newId, annotation);
                    });
                }
            }
        };
    })();

    // Search: the term of the page's URL, its occurrence (0-based) shown.
    window.SearchModule = {
        highlightSearchTerm: function () {
            unwrap("mhe-search-term");
            var term = param("searchTerm");
            if (!term) { return; }
            var text = textNodes().map(function (n) { return n.data; }).join("").toLowerCase(), needle = term.toLowerCase(), found = [];
            for (var at = text.indexOf(needle); at >= 0; at = text.indexOf(needle, at + needle.length)) {
                found.push(wrap(at, at + needle.length, "mhe-search-term")[0]);
            }
            var current = found[parseInt(param("searchOccurrence"), 10) || 0];
            if (current) {
                current.className += " mhe-search-term-current";
                current.scrollIntoView();
            }
        }
    };

    // Widgets (frames in the page) save and ask for their state through window messages.
    window.WidgetStateModule = (function () {
        function send(widgetID, data) {
            var frame = document.getElementById(widgetID);
            if (frame && frame.contentWindow) {
                frame.contentWindow.postMessage(JSON.stringify({ action: "restoreWidgetData", widgetID: widgetID, data: data }), "*");
            }
        }
        window.addEventListener("message", function (e) {
            var message = e.data;
            try { if (typeof message === "string") { message = JSON.parse(message); } } catch (err) { return; }
            if (!message || !message.action) { return; }
            if (/^(saveWidgetData|resendWidgetData|widgetCaliperEvent)$/.test(message.action)) {
                post("widgetStateModule", message);
            } else if (message.action === "widget-credit-action") {
                post("assetCreditsModule", message);
            }
        });
        return {
            restoreWidgetData: function (all) {
                for (var widgetID in all) { send(widgetID, all[widgetID]); }
            },
            resendWidgetData: function (widgetID, data) { send(widgetID, data); }
        };
    })();

    // Media overlays: the playing element is highlighted, and a tap on an element plays from it.
    window.AudioSyncModule = (function () {
        var listening = [];
        function onTap() { post("audioSyncModule", { elementID: this.id }); }
        function removeAudioHighlight(className) {
            var els = document.querySelectorAll("." + className);
            for (var i = 0; i < els.length; i++) { els[i].classList.remove(className); }
        }
        return {
            // One clip plays at a time: the highlight moves from the previous clip to this one.
            addAudioHighlight: function (id, className) {
                removeAudioHighlight(className);
                var el = document.getElementById(id);
                if (el) { el.classList.add(className); el.scrollIntoView(); }
            },
            removeAudioHighlight: removeAudioHighlight,
            makeElementListenForClick: function (id) {
                var el = document.getElementById(id);
                if (el) { el.addEventListener("click", onTap); listening.push(el); }
            },
            clearAllElementsOfListening: function () {
                while (listening.length) { listening.pop().removeEventListener("click", onTap); }
            }
        };
    })();

    // Fixed-layout pages: the viewport of the page's meta tag is reported; the reader answers with
    // the scale and offsets that fit it in the window.
    window.FixedLayoutModule = {
        setScaleAndOffset: function (scale, offsetY, offsetX) {
            var style = document.documentElement.style;
            style.transformOrigin = "0 0";
            style.transform = "scale(" + scale + ") translate(" + offsetX + "px," + offsetY + "px)";
        }
    };

    // Asset credits: an asset (class mhe-asset-<type>) holding a .mhe-asset-credit element gets a
    // button that shows its credit.
    function creditOf(asset) {
        var credit = asset.querySelector(".mhe-asset-credit"), media = asset.querySelector("img,video,audio");
        var type = /mhe-asset-[a-z]+/.exec(asset.className);
        return credit && { text: credit.innerHTML, type: type && type[0], filePath: media ? media.src : null };
    }

    // The chapter's position: the spine step of its package, then the path to the element at the top.
    var spine = null;
    function location() {
        var el = document.elementFromPoint(window.innerWidth / 2, 10) || document.body, path = "";
        for (; el && el.parentNode && el !== document.documentElement; el = el.parentNode) {
            var index = 1;
            for (var sibling = el.previousElementSibling; sibling; sibling = sibling.previousElementSibling) { index++; }
            path = "/" + 2 * index + (el.id ? "[" + el.id + "]" : "") + path;
        }
        return "epubcfi(/6/" + 2 * (spine.spineIndex + 1) + "[" + spine.contentFileName + "]!" + path + ")";
    }

    document.addEventListener("click", function (e) {
        var t = e.target;
        var link = t.closest ? t.closest("a") : null;
        var type = link && (link.getAttributeNS("http://www.idpf.org/2007/ops", "type") || link.getAttribute("epub:type") || "");
        if (link && /glossref|noteref/.test(type)) {
            e.preventDefault();
            post("glossaryModule", { href: link.href, wordId: link.hash.substring(1), isGlossary: /glossref/.test(type),
                isFootnote: /noteref/.test(type), elementText: link.textContent });
        } else if (t.className === "mhe-asset-credit-button") {
            post("assetCreditsModule", { action: "credit-action", credit: creditOf(t.parentNode) });
        } else if (t.tagName === "IMG" && !link) {
            var asset = t.closest(".mhe-asset-image"), credit = asset && creditOf(asset);
            post("imageModule", credit ? { src: t.src, credit: credit.text } : { src: t.src });
        }
    });

    // An image that fails to load is marked (brokenImage.css).
    document.addEventListener("error", function (e) {
        if (e.target.tagName === "IMG") { e.target.classList.add("mhe-broken-image"); }
    }, true);

    function start() {
        var assets = document.querySelectorAll("[class*='mhe-asset-']");
        for (var i = 0; i < assets.length; i++) {
            if (!creditOf(assets[i])) { continue; }
            var button = document.createElement("button");
            button.className = "mhe-asset-credit-button";
            assets[i].appendChild(button);
        }
        var viewport = /width=(\d+).*height=(\d+)|height=(\d+).*width=(\d+)/.exec(
                (document.querySelector("meta[name=viewport]") || { content: "" }).content);
        if (viewport) {
            post("fixedLayoutModule", { viewportWidth: +(viewport[1] || viewport[4]), viewportHeight: +(viewport[2] || viewport[3]) });
        }
        post("annotationModule", { action: "initialized" });
        post("widgetStateModule", { action: "initialized" });
        window.SearchModule.highlightSearchTerm();
        asyncReturn.request("lastLocationModule", { action: "getSpineAndId" }, function (data) { spine = data; });
        var scrolled = null;
        window.addEventListener("scroll", function () {
            clearTimeout(scrolled);
            scrolled = setTimeout(function () {
                if (spine) { post("lastLocationModule", { action: "scrollDidEnd", location: location() }); }
            }, 500);
        });
    }

    if (document.readyState === "loading") { document.addEventListener("DOMContentLoaded", start); } else { start(); }
})();
