// The script of the glossary and footnote popup (AppendixPopupWindow): a tap on an image zooms it,
// a glossary or footnote link in an entry opens that entry (AndroidJSIntfImpl.postMessage).
(function () {
    document.addEventListener("click", function (e) {
        var t = e.target, link = t.closest ? t.closest("a") : null;
        var type = link && (link.getAttributeNS("http://www.idpf.org/2007/ops", "type") || link.getAttribute("epub:type") || "");
        if (link && /glossref|noteref/.test(type)) {
            e.preventDefault();
            Android.postMessage("glossaryModule", JSON.stringify({ href: link.href, wordId: link.hash.substring(1),
                isGlossary: /glossref/.test(type), isFootnote: /noteref/.test(type), elementText: link.textContent }));
        } else if (t.tagName === "IMG" && !link) {
            Android.postMessage("imageModule", JSON.stringify({ src: t.src }));
        }
    });
})();
