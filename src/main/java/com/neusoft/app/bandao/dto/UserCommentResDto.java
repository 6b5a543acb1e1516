/*
 * The user's comments, each a flat map from string field names to values.
 */
package com.neusoft.app.bandao.dto;

import java.util.List;
import java.util.Map;

/**
 * 我的评论一览的服务器返回数据
 */
public class UserCommentResDto {
	private List<Map<String, String>> comment;

	public List<Map<String, String>> getComment() {
		return comment;
	}
}
