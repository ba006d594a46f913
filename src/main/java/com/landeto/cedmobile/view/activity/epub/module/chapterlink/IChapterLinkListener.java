/*
 * Callback contract for ChapterLinkModule: receives clicked chapter links with the web view data
 * source, and supplies the current course.
 */
package com.landeto.cedmobile.view.activity.epub.module.chapterlink;

import com.landeto.cedmobile.model.mob.CEPBookVO;
import com.landeto.clo.player.api.module.EPubModuleDataSource;

public interface IChapterLinkListener {

	public void chapterLinkReceived(int linkIndex, String href, EPubModuleDataSource dataSource);
	public CEPBookVO getCurrentCourse();
}
