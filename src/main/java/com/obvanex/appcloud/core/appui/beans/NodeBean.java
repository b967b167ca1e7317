/*
 * Adds the URL the layout came from to the immutable layout JSON holder.
 */
package com.obvanex.appcloud.core.appui.beans;

/**
 * 节点：布局 JSON 及其来源地址
 */
public class NodeBean extends LayoutBean {

	private final String url;

	public NodeBean(String url, String json) {
		super(json);
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
