/*
 * Lists apps for a special topic, showing the description and building its own referer.
 */
package com.alrotra.in.ui.activity;

import com.alrotra.in.common.AppLinks;
import com.alrotra.in.g.StringUtils;

/**
 * 专题应用列表
 */
public class SpecialAppListActivity extends AppListActivity {
	
	@Override
	protected void setContentLayout() {
		showDesc = true;
		super.setContentLayout();
	}

	@Override
	protected String getReferer() {
		// A non-empty pageUrl is used as the referer. Otherwise it is built from the query type
		// and code.
		return !StringUtils.isEmptyOrNull(pageUrl) ? pageUrl : (AppLinks.getSpecialListUrl() + "?qt=" + queryType + "&code=" + queryCode);
	}

}
