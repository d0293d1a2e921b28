package com.daltatro.util;

import java.util.Comparator;

import com.daltatro.bean.DevInfo;

/** Online (status 1) devices before the others; equal ones compare 0, so a stable sort keeps their order. */
public class TerminalGroupComparator implements Comparator<DevInfo> {
	@Override
	public int compare(DevInfo a, DevInfo b) {
		return (a.getStatus() == 1 ? 0 : 1) - (b.getStatus() == 1 ? 0 : 1);
	}
}
