// Hands the page's taps and media events to the reader's modules (JS interfaces Glossary,
// Footnote, ImageUI, MediaUI, MathML).
(function () {
    if (window.MHEEPubAndroid) { return; }
    window.MHEEPubAndroid = true;

    function location(el) {
        var r = el.getBoundingClientRect();
        return JSON.stringify({ top: r.top + window.scrollY, left: r.left + window.scrollX,
            bottom: r.bottom + window.scrollY, right: r.right + window.scrollX });
    }
    // FootnoteModuleImpl tells the page which file of the book holds its footnotes.
    window.mheEPub = { pageController: { setOptions: function (options) {
        if (options.footnotePath) { MHEConfig.footnoteFile = options.footnotePath.split("/").pop(); }
    } } };

    function docWidth() { return document.documentElement.scrollWidth; }
    function docHeight() { return document.documentElement.scrollHeight; }

    document.addEventListener("click", function (e) {
        var el = e.target;
        if (el.tagName === "IMG" && window.ImageUI) {
            e.preventDefault();
            ImageUI.showImageFullScreen(el.src);
            return;
        }
        var a = el.closest ? el.closest("a") : null;
        if (!a) { return; }
        var href = a.getAttribute("href") || "";
        if (href.indexOf(MHEConfig.glossaryFile) !== -1 && window.Glossary) {
            e.preventDefault();
            Glossary.onGlossaryItemPressed(location(a), a.href, docWidth(), docHeight());
        } else if (href.indexOf(MHEConfig.footnoteFile) !== -1 && window.Footnote) {
            e.preventDefault();
            Footnote.onFootnoteItemPressed(location(a), href.split("#")[1] || "", docWidth(), docHeight());
        }
    }, true);

    document.addEventListener("play", function (e) {
        if (!window.MediaUI) { return; }
        if (e.target.tagName === "AUDIO") { MediaUI.onAudioPlayEvent(e.target.currentSrc); }
        if (e.target.tagName === "VIDEO") { MediaUI.onVideoPlayEvent(e.target.currentSrc); }
    }, true);

    if (window.MathJax && window.MathML && MathJax.Hub) {
        MathML.onMathJaxWillLoad();
        MathJax.Hub.Queue(function () { MathML.onMathJaxHasLoaded(); });
    }
})();
