/*
 * Load listener that refreshes the layout of the SchemaProcesser it holds whenever the layout
 * controller reports that loading has finished.
 */
package com.obvanex.appcloud.process;

import com.obvanex.appcloud.core.control.LoadNotifier;

/**
 * 
 * 刷新当前页面
 *
 */
final class LayoutRefreshListener implements LoadNotifier.Listener {
	
	final SchemaProcesser processor;
	
	LayoutRefreshListener(SchemaProcesser processor) {
		this.processor = processor;
	}

	@Override
	public void onLoaded() {
		this.processor.layout.refresh();
	}


}
