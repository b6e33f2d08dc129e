package com.garsarel.Hibot_Canvas.util;

import com.garsarel.Hibot_Canvas.bean.PrinterBean;

import java.util.List;

/**
 * Brings the shown printer list up to date with a fresh one, in place: the adapter keeps the
 * shown list object, so that same object is changed and returned. Printers are the same when
 * their names are; a printer still present takes the fresh entry (and so its state) at its old
 * place, a new one is added at the end and one no longer present is dropped.
 */
public class PrinterListCompare {
	private final List<PrinterBean> currentList;
	private final List<PrinterBean> newList;

	public PrinterListCompare(List<PrinterBean> currentList, List<PrinterBean> newList) {
		this.currentList = currentList;
		this.newList = newList;
	}

	public List<PrinterBean> PrinterListCompare() {
		// Other code that changes the shown list must lock this same object.
		synchronized (currentList) {
			// Backwards, so remove(i) does not shift entries that are not yet checked.
			for (int i = currentList.size() - 1; i >= 0; i--) {
				if (indexOfName(newList, currentList.get(i).getName()) < 0) {
					currentList.remove(i);
				}
			}
			for (int i = 0; i < newList.size(); i++) {
				PrinterBean printer = newList.get(i);
				// A name seen twice in newList ends as one entry: the later one replaces the one
				// added earlier.
				int index = indexOfName(currentList, printer.getName());
				if (index < 0) {
					currentList.add(printer);
				} else {
					currentList.set(index, printer);
				}
			}
		}
		return currentList;
	}

	private static int indexOfName(List<PrinterBean> list, String name) {
		for (int i = 0; i < list.size(); i++) {
			String other = list.get(i).getName();
			if (name == null ? other == null : name.equals(other)) {
				return i;
			}
		}
		return -1;
	}
}
