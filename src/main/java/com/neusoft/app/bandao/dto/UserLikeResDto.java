/*
 * The user's saved articles, each read into a NewsEntity.
 */
package com.neusoft.app.bandao.dto;

import com.neusoft.app.bandao.entity.NewsEntity;

import java.util.List;

/**
 * 我的收藏一览的服务器返回数据
 */
public class UserLikeResDto {
	private List<NewsEntity> like;

	public List<NewsEntity> getLike() {
		return like;
	}
}
