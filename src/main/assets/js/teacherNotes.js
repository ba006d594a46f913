// Teacher notes (class mhe-teacher-note) are for instructors: in any other view they leave the page,
// so that selection, search and speech skip them too (teacherNotes.css hides them until then).
(function () {
    function start() {
        if (document.body.classList.contains("mhe-context-view-instructor")) { return; }
        var notes = document.querySelectorAll(".mhe-teacher-note");
        for (var i = 0; i < notes.length; i++) { notes[i].parentNode.removeChild(notes[i]); }
    }
    if (document.readyState === "loading") { document.addEventListener("DOMContentLoaded", start); } else { start(); }
})();
