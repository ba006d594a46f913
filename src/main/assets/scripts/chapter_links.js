// Hands taps on links into other chapters of the course to ChapterLinkModule. Such a link names
// its chapter's number in the course (1 for the first) in its data-chapter attribute.
var ChapterLink = {
    init: function () {
        var links = document.querySelectorAll("a[data-chapter]");
        for (var i = 0; i < links.length; i++) {
            links[i].addEventListener("click", function (e) {
                e.preventDefault();
                ChapterLinkModule.chapterLinkClicked(parseInt(this.getAttribute("data-chapter"), 10), this.getAttribute("href"));
            });
        }
    }
};
if (window.ChapterLinkModule) { ChapterLinkModule.onReady(); }
