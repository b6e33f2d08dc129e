package com.garsarel.Hibot_Canvas.util;

import com.garsarel.Hibot_Canvas.bean.PrinterBean;

import java.util.Comparator;

/**
 * Printers on the local network first, then those online, then by the name shown (the nick name,
 * or the printer name when it has none).
 */
public class SortComparatorPrinterInfo implements Comparator<PrinterBean> {

	@Override
	public int compare(PrinterBean p1, PrinterBean p2) {
		if (p1.isbIsLocal() != p2.isbIsLocal()) {
			// Locality decides before online state, so a local offline printer comes before a
			// remote online one.
			return p1.isbIsLocal() ? -1 : 1;
		}
		if (p1.isbOnLine() != p2.isbOnLine()) {
			return p1.isbOnLine() ? -1 : 1;
		}
		// Names that differ only in case compare equal, and a stable sort keeps their order.
		return shownName(p1).compareToIgnoreCase(shownName(p2));
	}

	private static String shownName(PrinterBean printer) {
		String name = printer.getNickName();
		if (name == null || name.length() == 0) {
			name = printer.getName();
		}
		return name == null ? "" : name;
	}
}
