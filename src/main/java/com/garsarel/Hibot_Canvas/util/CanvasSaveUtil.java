package com.garsarel.Hibot_Canvas.util;

import android.support.v4.app.Fragment;

import com.garsarel.Hibot_Canvas.bean.DrawBean;

import java.util.List;

/**
 * A fragment without a view that keeps the drawing steps and history pointer of DrawActivity
 * across its recreation. After the process was killed it comes back empty.
 */
public class CanvasSaveUtil extends Fragment {
	private List<DrawBean> drawBeanList;
	private int historyPointer;

	public static CanvasSaveUtil newInstance(List<DrawBean> drawBeanList, int historyPointer) {
		CanvasSaveUtil util = new CanvasSaveUtil();
		// Kept in fields, not arguments: only the retained instance holds them, so after process
		// death the list is null and the pointer 0.
		util.drawBeanList = drawBeanList;
		util.historyPointer = historyPointer;
		util.setRetainInstance(true);
		return util;
	}

	public List<DrawBean> getDrawBeanList() {
		return drawBeanList;
	}

	public int getHistoryPointer() {
		return historyPointer;
	}
}
