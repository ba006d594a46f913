// Hands taps on links to other chapters of the book to ChapterLinkModule.
var ChapterLink = {
    init: function () {
        var links = document.querySelectorAll("a[href]");
        for (var i = 0; i < links.length; i++) {
            var href = links[i].getAttribute("href");
            if (/^[a-z]+:/i.test(href) || href.charAt(0) === "#" ||
                    href.indexOf(MHEConfig.glossaryFile) !== -1 || href.indexOf(MHEConfig.footnoteFile) !== -1) {
                continue;
            }
            (function (index, target) {
                links[index].addEventListener("click", function (e) {
                    e.preventDefault();
                    ChapterLinkModule.chapterLinkClicked(index, target);
                });
            })(i, href);
        }
    }
};
if (window.ChapterLinkModule) { ChapterLinkModule.onReady(); }
