/*
 * Immutable holder for one layout's JSON text, stored as given and not parsed.
 */
package com.obvanex.appcloud.core.appui.beans;

/**
 * 一个布局的 JSON
 */
public class LayoutBean {

	private final String json;

	public LayoutBean(String json) {
		this.json = json;
	}

	public String getJson() {
		return json;
	}
}
