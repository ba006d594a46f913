/*
 * Holds a flat set of category labels as public static final String constants, with no methods or
 * instance state. Each value is a compile-time constant, so code compiled against it carries the
 * literal text and has to be recompiled to pick up a changed value. Values are exact,
 * case-sensitive text that includes spaces, hyphens, slashes, commas and apostrophes. A comparison
 * with equals matches only when every character agrees, while startsWith, endsWith or contains
 * tests can match several labels at once, as the examples below show.
 */
package com.landeto.mobileiatlasvos.service.ascoma;

/**
 * All members are static, so reading a category needs no instance.
 */
public class AssetCategory {
	
	/**
	 * "Comprehension" begins "Comprehension Check" and sits inside "Reading Comprehension
	 * Resource", so contains("Comprehension") is true for all three, while equals picks this one
	 * alone.
	 */
	public static final String COMPREHENSION = "Comprehension";
	public static final String RDRS_COMPR = "Reading Comprehension Resource";
	public static final String TEXT = "Text";
	/**
	 * "Vocabulary" begins "Vocabulary Cards" and "Vocabulary Review" and appears inside "Oral
	 * Vocabulary Pre and Post Test" and "Visual Vocabulary Cards"; only equals isolates this
	 * label.
	 */
	public static final String VOCABULARY = "Vocabulary";
	public static final String RDRS_RESP = "Reader Response";
	public static final String SKILLS = "Skills";
	public static final String GRAMMAR = "Grammar";
	public static final String BOOK_TALK = "Book Talk";
	public static final String IMAGES = "Images";
	/**
	 * "Assessment" is the last word of several values, such as "Unit Assessment", "Benchmark
	 * Assessment" and "Fluency Assessment", so endsWith("Assessment") matches all of them.
	 */
	public static final String ASSESSMENT = "Assessment";
	public static final String REF_MATERIAL = "Reference Material";
	/**
	 * Starts with a lowercase letter, as does EFLASHCARD's text; equals is case-sensitive, so
	 * "EBook" does not match, while equalsIgnoreCase would.
	 */
	public static final String EBOOK = "eBook";
	public static final String TRANSPARENCY = "Transparency";
	public static final String FACT_DASH = "Fact Dash";
	public static final String VIDEO = "Video";
	public static final String CALCULATOR_RESOURCE = "Calculator Resource";
	public static final String MUSIC = "Music";
	public static final String WEBSITE = "Website";
	public static final String PRESENTATION_RESOURCE = "Presentation Resource";
	public static final String WRITING_RESOURCE = "Writing Resource";
	public static final String PLANNING_RESOURCE = "Planning Resource";
	public static final String FAMILY_RESOURCE = "Family Resource";
	/**
	 * The apostrophe is part of the value, as in WRITERS_CHECKLIST; a label typed without it or
	 * with a different quote character fails equals.
	 */
	public static final String RDRS_THTR = "Reader's Theater";
	/**
	 * The slash belongs to the single label, as in several other values here; splitting this text
	 * on "/" would give two pieces that are not categories of their own.
	 */
	public static final String PHONICS_WORD_STUDY = "Phonics/Word Study";
	/**
	 * "Genre" is a prefix of "Genre Study", so startsWith("Genre") matches both.
	 */
	public static final String GENRE = "Genre";
	/**
	 * "Fluency" also begins "Fluency Passages" and "Fluency Assessment".
	 */
	public static final String FLUENCY = "Fluency";
	public static final String MAPS = "Maps";
	public static final String ECONOMIC_SKILLS = "Economic Skills";
	public static final String MARKETING = "Marketing";
	public static final String MUSIC_FINE_ARTS = "Music/Fine Arts Activities";
	public static final String TEACHING_POSTERS = "Teaching Posters";
	public static final String TEACHER_RESOURCE = "Teacher Resource";
	public static final String IWB = "Interactive Whiteboard";
	public static final String STUDENT_RESOURCE = "Student Resource";
	public static final String HANDS_ON_ACTIVITY = "Hands-On Activity";
	public static final String SHARED_INSTRUCTION = "Shared Instruction";
	public static final String USER_GUIDE = "User Guide";
	public static final String FAMILY_ACTIVITIES = "Family Activities";
	public static final String PROFESSIONAL_DEVELOPMENT = "Professional Development";
	public static final String FAMILY_LETTERS = "Family Letters";
	public static final String HOME_LETTERS = "Home Letters";
	public static final String ANTHOLOGY = "Anthology";
	/**
	 * "Audio" begins "Audio Summary" and ends "Selection Audio" and "Sound Pronunciation Audio",
	 * so contains("Audio") matches four values.
	 */
	public static final String AUDIO = "Audio";
	public static final String SUPPLEMENT_READING = "Supplemental Reading";
	public static final String AUDIO_SUMMARY = "Audio Summary";
	public static final String COMPREHENSION_CHECK = "Comprehension Check";
	public static final String VOCABULARY_CARDS = "Vocabulary Cards";
	public static final String SCIENCE_PROBE = "Science Probe";
	public static final String LIT_INFO_TEXTS_CHART = "Literature/Informational Texts Chart";
	public static final String GRAPHIC_NOVELS = "Graphic Novels";
	public static final String LISTENING_SPEAKING_SKILLS = "Listening and Speaking Skills";
	public static final String APPLET = "Applet";
	public static final String PHOTO_CARDS = "Photo Cards";
	public static final String LANG_TRANSFER_HNDBK = "Language Transfer Handbook";
	public static final String MULTILINGUAL_EGLOSSARY = "Multilingual eGlossary";
	public static final String WEB_QUEST = "WebQuest";
	public static final String VIRTUAL_INVESTIGATION = "Virtual Investigation";
	public static final String FLUENCY_PASSAGES = "Fluency Passages";
	public static final String DECODABLE_PASSAGES = "Decodable Passages";
	/**
	 * "Graphic Organizers" is the start of "Graphic Organizers, Tools, and Templates", whose
	 * commas belong to one label; splitting that value on commas would give three pieces.
	 */
	public static final String GRAPHIC_ORGANIZERS = "Graphic Organizers";
	/**
	 * Only "lines" is lowercase in this value, and equals needs that exact mix of cases.
	 */
	public static final String TIME_LINES = "Time lines, Charts, and Graphs";
	public static final String KEY_CONCEPTS = "Key Concepts";
	public static final String HIGH_FREQ_WORD_CARDS = "High-Frequency Word Cards";
	public static final String BENCHMARK_ASSESSMENT = "Benchmark Assessment";
	public static final String APPROACHING_REPRODUCIBLES = "Approaching Reproducibles";
	public static final String WORD_WORK = "Word Work";
	public static final String REAL_WORLD_CAREERS = "Real World Careers";
	public static final String STUDENT_WORKBOOKS = "Student Workbooks";
	public static final String PHONEMIC_AWARENESS = "Phonemic Awareness";
	public static final String NOTE_TAKING_TOOLS = "Note-taking Tools";
	public static final String CRITICAL_THINKING_SKILLS = "Critical Thinking Skills";
	public static final String RETELLING_CARDS = "Retelling Cards";
	public static final String GRAPHIC_ORGS_TOOLS_TEMPLATES = "Graphic Organizers, Tools, and Templates";
	public static final String HELPFUL_LINKS = "Helpful Links";
	public static final String GRAPHING_TECH_PERSONAL_TUTOR = "Graphing Technology Personal Tutor";
	public static final String CROSS_CURRICULAR_PROJECTS = "Cross Curricular Projects";
	public static final String THINK_ALOUD_CLOUDS = "Think Aloud Clouds";
	public static final String INTERACTIVE_READ_ALOUD_CARDS = "Interactive Read Aloud Cards";
	public static final String GRAMMAR_PRACTICE = "Grammar Practice";
	public static final String MANAGING_SMALL_GRPS = "Managing Small Groups: A How-To Guide";
	public static final String ASSESSMENT_HANDBOOK = "Assessment Handbook";
	public static final String MATH_REVIEW = "Math Review";
	public static final String VOCABULARY_REVIEW = "Vocabulary Review";
	/**
	 * startsWith("Math Tool") is true for both "Math Tools" and "Math Tool Chest"; the two differ
	 * only after the word Tool.
	 */
	public static final String MATH_TOOLS = "Math Tools";
	public static final String INTERACTIVE_READ_ALOUDS = "Interactive Read-Alouds";
	public static final String LITERATURE_ANTHOLOGY = "Literature Anthology";
	public static final String MATH_TOOL_CHEST = "Math Tool Chest";
	public static final String UNIT_BIBLIOGRAPHY = "Unit Bibliography";
	public static final String QUICK_REVIEW_MATH_HANDBOOK = "Quick Review Math Handbook";
	public static final String INTERACTIVE_TABLE = "Interactive Table";
	public static final String CHAPTER_TEST = "Chapter Test";
	public static final String TECHNIQUE_TIPS = "Technique Tips";
	public static final String TEACHER_GUIDE = "Teacher Guide";
	public static final String VIRTUAL_DISSECTION = "Virtual Dissection";
	public static final String VIRTUAL_LAB = "Virtual Lab";
	public static final String GET_ANIMATED = "Get Animated";
	public static final String CHAPTER_READINESS_QUIZ = "Chapter Readiness Quiz";
	public static final String INTERACTIVE_CONCEPT_MAP = "Interactive Concept Map";
	public static final String CHAPTER_ANIMATION = "Chapter Animation";
	public static final String START_SMART = "Start Smart";
	public static final String MATH_SONG = "Math Song";
	public static final String GEOGRAPHY_SKILLS = "Geography Skills";
	public static final String CONCEPTS_IN_MOTION = "Concepts in Motion";
	public static final String REVIEW_SKILLS = "Review Skills";
	public static final String QUIZZES_AND_TESTS = "Quizzes and Tests";
	public static final String GENRE_STUDY = "Genre Study";
	public static final String WORD_BUILDING_CARDS = "Word-Building Cards";
	public static final String WRITERS_CHECKLIST = "Writer's Checklist/Proofreading Marks";
	public static final String WRITING_GRAMMAR = "Writing and Grammar";
	public static final String WORD_GAMES_AND_ACTIVITIES = "Word Games and Activities";
	public static final String WORD_LISTS = "Word Lists";
	public static final String ONLINE_QUIZ = "Online Quiz";
	public static final String ONLINE_TEST_PRACTICE = "Online Test Practice";
	public static final String PLACEMENT_DIAGNOSTIC_ASSESSMENT = "Placement and Diagnostic Assessment";
	public static final String START_HERE = "Start Here - Program Overview";
	public static final String TIME_FOR_KIDS = "Time for Kids";
	public static final String ACTIVITIES_AND_WORKSHOPS = "Activities and Worksheets";
	public static final String UNIT_ASSESSMENT = "Unit Assessment";
	public static final String PODCAST = "Podcast";
	public static final String TEACHER_EDITION_PDFS = "Teacher Edition PDFs";
	public static final String RUNNING_RECORDS_BENCHMARK_BOOKS = "Running Records/Benchmark Books";
	public static final String PHONICS_SPELLING = "Phonics/Spelling Practice";
	public static final String WORKDSHEET = "Worksheet";
	/**
	 * "Sound-Spelling Songs" has a hyphen, while SOUND_SPELLING_LYRICS and SOUND_SPELLING_CARDS
	 * use a space; a lookup built as "Sound Spelling " plus a suffix finds those two but not this
	 * one.
	 */
	public static final String SOUND_SPELLING_SONGS = "Sound-Spelling Songs";
	public static final String WEEKLY_CONTRACTS = "Weekly Contracts";
	public static final String ADDITIONAL_PRACTICE_PROBLEMS = "Additional Practice Problems";
	public static final String FLUENCY_ASSESSMENT = "Fluency Assessment";
	/**
	 * "Teacher Edition" is a prefix of "Teacher Edition PDFs", so a startsWith test cannot tell
	 * them apart.
	 */
	public static final String TEACHER_EDITION = "Teacher Edition";
	public static final String INSTRUCTIONAL_ROUTINES = "Instructional Routines";
	public static final String APPROACHING_LEVEL_WEEKLY_ASSESSMENT = "Approaching-Level Weekly Assessment";
	/**
	 * "Approaching-Level Weekly Assessment" ends with this whole text, so endsWith("Weekly
	 * Assessment") is true for both values.
	 */
	public static final String WEEKLY_ASSESSMENT = "Weekly Assessment";
	public static final String WORKSTATION_ACTIVITY_CARDS = "Workstation Activity Cards";
	public static final String DECODABLE_READERS = "Decodable Readers";
	public static final String SPELLING_WORD_CARDS = "Spelling Word Cards";
	public static final String WEEKLY_LESSONS = "Weekly Lessons";
	/**
	 * Ends with the text of WORKSHOP, so endsWith("Workshop") matches both labels.
	 */
	public static final String RW_WRKSHP = "Reading/Writing Workshop";
	public static final String SOUND_SPELLING_LYRICS = "Sound Spelling Lyrics";
	public static final String SELF_CHECK_QUIZZES = "Self-Check Quizzes";
	public static final String SELECTION_TESTS = "Selection Tests";
	public static final String VISUAL_GLOSSARY = "Visual Glossary";
	public static final String WORKSHOP = "Workshop";
	public static final String STANDARDIZED_TEST_PRACTICE = "Standardized Test Practice";
	public static final String PICTURE_CARDS = "Picture Cards";
	public static final String BIG_BOOKS = "Big Books";
	public static final String MATH_IN_MOTION = "Math in Motion";
	public static final String YOUR_TURN_PRACTICE_BOOK = "Your Turn Practice Book";
	public static final String VIRTUAL_WORD_WALL = "Virtual Word Wall";
	/**
	 * "Personal Tutor" begins "Personal Tutor Plus" and ends "Graphing Technology Personal Tutor";
	 * contains("Personal Tutor") matches all three, and equals only this one.
	 */
	public static final String PERSONAL_TUTOR = "Personal Tutor";
	public static final String PERSONAL_TUTOR_PLUS = "Personal Tutor Plus";
	/**
	 * contains("Animation") matches this and "Chapter Animation" but not "Get Animated".
	 */
	public static final String ANIMATION = "Animation";
	public static final String EDITABLE_WORKSHEET = "Editable Worksheet";
	public static final String EFLASHCARD = "eFlashcard";
	public static final String GAMES = "Games";
	/**
	 * "Phonics" begins both "Phonics/Word Study" and "Phonics/Spelling Practice".
	 */
	public static final String PHONICS = "Phonics";
	public static final String STUDY_GUIDE = "Study Guide";
	public static final String STUDY_TO_GO = "Study to Go";
	public static final String VISUAL_VOCABULARY_CARDS = "Visual Vocabulary Cards";
	public static final String RESEARCH_AND_WRITING_SKILLS = "Researching and Writing Skills";
	public static final String SOUND_PRONUNCIATION_AUDIO = "Sound Pronunciation Audio";
	public static final String VIRTUAL_TOURS = "Virtual Tours";
	/**
	 * contains("Song") is true for "Song", "Math Song" and "Sound-Spelling Songs", since "Songs"
	 * contains "Song".
	 */
	public static final String SONG = "Song";
	public static final String FOLDABLES = "Foldables";
	public static final String RESEARCH_RDMAPS = "Research Roadmaps";
	public static final String STUDENT_EDITION = "Student Edition";
	/**
	 * "Workbook" appears inside "Student Workbooks", so a contains test matches both.
	 */
	public static final String WORKBOOK = "Workbook";
	/**
	 * The field name ends in an underscore, and every reference has to spell it that way.
	 */
	public static final String ORAL_VOCABULARY_ = "Oral Vocabulary Pre and Post Test";
	public static final String ADVANCE_TRACKER = "Advance Tracker";
	public static final String SCORING_RUBRICS = "Scoring Rubrics";
	public static final String LISTENING_LIBRARY = "Listening Library";
	public static final String LVL_RDR_ANSKEY = "Leveled Readers Answer Key";
	public static final String WORD_FAMILY_CARDS = "Word Family Cards";
	public static final String RW_WRKTXT = "Read and Write Worktext";
	/**
	 * "Leveled Reader" is a prefix of "Leveled Readers Answer Key", LVL_RDR_ANSKEY's text.
	 */
	public static final String LVL_RDR = "Leveled Reader";
	public static final String SELECTION_AUDIO = "Selection Audio";
	public static final String ART_PHOTOS_AND_SLIDESHOWS = "Art, Photos, and Slideshows";
	public static final String BEYOND_REPRODUCIBLES = "Beyond Reproducibles";
	public static final String ELL_REPRODUCIBLES = "ELL Reproducibles";
	public static final String EXTRA_EXAMPLES = "Extra Examples";
	public static final String HANDWRITING_PRACTICE = "Handwriting Practice";
	public static final String MATH_PRACTICE = "Math Practice";
	public static final String SOUND_SPELLING_CARDS = "Sound Spelling Cards";
	public static final String SPEAKING_AND_LISTENING_CHECKLISTS = "Speaking and Listening Checklists";
	/**
	 * startsWith("Web") matches this, "Website" and "WebQuest", so a prefix test cannot separate
	 * the three.
	 */
	public static final String WEB_RESOURCE = "Web Resource";
}
