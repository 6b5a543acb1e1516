/*
 * One reply shape for column, article and comment lists. code and msg give the status, startRecord
 * the paging position, and hot and last the two comment sections. Nothing here fills the lists, so
 * a reader must allow null for any list the reply left out.
 */
package com.neusoft.app.bandao.dto;

import com.neusoft.app.bandao.entity.Comment;
import com.neusoft.app.bandao.entity.NewsColumnEntity;
import com.neusoft.app.bandao.entity.NewsEntity;

import java.util.List;

/**
 * 栏目、文章、评论一览的服务器返回数据
 */
public class NewsDto {
	private int code;
	private String msg;
	private String startRecord;
	private List<NewsColumnEntity> columns;
	private List<NewsEntity> news;
	private List<Comment> hot;
	private List<Comment> last;

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getStartRecord() {
		return startRecord;
	}

	public List<NewsColumnEntity> getColumns() {
		return columns;
	}

	public List<NewsEntity> getNews() {
		return news;
	}

	public List<Comment> getHot() {
		return hot;
	}

	public List<Comment> getLast() {
		return last;
	}
}
