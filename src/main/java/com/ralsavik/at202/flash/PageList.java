/*
 * Keeps pages in arrival order with their headers in a second list. A page is accepted only when
 * it carries a header equal to none already held, so the two lists stay the same length and
 * aligned by index. The getters return the live lists. The last-entry accessors return null or 0
 * when the lists are empty.
 */
package com.ralsavik.at202.flash;

import java.util.ArrayList;
import java.util.List;

public class PageList {

	private List<RecordHeader> headers;
	private List<PageBuffer> pages;
	
	public PageList(){
		headers = new ArrayList<RecordHeader>();
		pages = new ArrayList<PageBuffer>();
	}
	
	public void addPage(PageBuffer page){
		RecordHeader header = page.getHeader();
		// A page whose header is not yet set is dropped, so setHeader must run before addPage. A
		// page whose header repeats an earlier one is dropped as well.
		if(header != null && !headers.contains(header)){
			headers.add(header);
			pages.add(page);
		}
	}
	
	public List<RecordHeader> getHeaders(){
		return this.headers;
	}
	
	public RecordHeader getLastHeader(){
		if(this.headers.size() > 0){
			return this.headers.get(this.headers.size() - 1);
		}
		return null;
	}
	
	public int getPageCount(){
		int size = 0;
		if(this.pages != null){
			size = this.pages.size();
		}
		return size;
	}
	
	public void clear(){
		if(this.headers != null){
			this.headers.clear();
		}
		if(this.pages != null){
			this.pages.clear();
		}
	}
	
	/**
	 * Returns 0 both when there are no pages and when the last page's index is 0.
	 */
	public int getLastPageIndex(){
		int idx = 0;
		if(this.pages != null && this.pages.size() > 0){
			idx = this.pages.get(this.pages.size() - 1).pageIdx;
		}
		return idx;
	}
	
	public List<PageBuffer> getPages(){
		return this.pages;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PageCount:"+this.pages.size()+"\n");
		if(this.pages.size() > 0){
			for(PageBuffer page: this.pages){
				builder.append("Page Idx:"+page.pageIdx+"\n");
				builder.append("Page Data Len:"+page.getReadLength()+"\n");
				builder.append("Data List Size:"+page.getPages().size()+"\n");
				builder.append("======================\n");
			}
		}
		return builder.toString();
	}
}
