package com.landeto;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
	private R() {}
	public static final class drawable {
		private drawable() {}
		public static final int aztec = 2131230869;
		public static final int aztec_2x = 2131230870;
		public static final int aztec_2x_wb = 2131230871;
		public static final int bookbagbtn = 2131230881;
		public static final int default_thumbnail_160 = 2131231015;
		public static final int default_thumbnail_240 = 2131231016;
		public static final int ic_launcher = 2131231144;
		public static final int icons_download_2 = 2131231181;
		public static final int icons_help = 2131231182;
		public static final int icons_help_black = 2131231183;
		public static final int icons_logout_1 = 2131231184;
		public static final int logo_connected = 2131231227;
		public static final int logo_connected_new = 2131231228;
		public static final int logo_connected_new_2x = 2131231229;
		public static final int mhe_logo_hires = 2131231240;
	}
	public static final class string {
		private string() {}
		public static final int app_name = 2131820673;
	}
	public static final class style {
		private style() {}
		public static final int AppBaseTheme = 2131886103;
		public static final int AppTheme = 2131886104;
	}
}
