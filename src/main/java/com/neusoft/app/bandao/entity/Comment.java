/*
 * Comment mapped by afinal's @Table to the local "comment" table and also used for list rows.
 * commentId, detailId and columnId tie it to an article, zanNum counts its likes, and commentType
 * says which list section the row belongs to.
 */
package com.neusoft.app.bandao.entity;

import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "comment")
public class Comment {
    // 评论类型：暂无评论、热门评论、最新评论
    public static final int COMMENT_TYPE_NULL = 0;
    public static final int COMMENT_TYPE_HOT = 1;
    public static final int COMMENT_TYPE_LAST = 2;

    /**
     * Has no accessor here; it belongs to the table mapping.
     */
    private int id;
    private String commentId;
    private String detailId;
    private String columnId;
    private String detailTitle;
    private String commentDescription;
    private String commentTime;
    private String userName;
    /**
     * Kept as a plain int that the list can raise at once; CommentTest sees the shown count go
     * from 0 to 1 on a tap before the server has stored the like.
     */
    private int zanNum;
    private String picUrl;
    private String newsUrl;
    /**
     * Boxed, so an unset type is null: compare it with equals or check for null first, because
     * unboxing null throws NullPointerException.
     */
    private Integer commentType;
    private int detailType;

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getDetailId() {
        return detailId;
    }

    public void setDetailId(String detailId) {
        this.detailId = detailId;
    }

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public String getDetailTitle() {
        return detailTitle;
    }

    public void setDetailTitle(String detailTitle) {
        this.detailTitle = detailTitle;
    }

    public String getCommentDescription() {
        return commentDescription;
    }

    public void setCommentDescription(String commentDescription) {
        this.commentDescription = commentDescription;
    }

    public String getCommentTime() {
        return commentTime;
    }

    public void setCommentTime(String commentTime) {
        this.commentTime = commentTime;
    }

    public String getUserName() {
        return userName;
    }

    public int getZanNum() {
        return zanNum;
    }

    public void setZanNum(int zanNum) {
        this.zanNum = zanNum;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getNewsUrl() {
        return newsUrl;
    }

    public void setNewsUrl(String newsUrl) {
        this.newsUrl = newsUrl;
    }

    public Integer getCommentType() {
        return commentType;
    }

    public void setCommentType(Integer commentType) {
        this.commentType = commentType;
    }

    public int getDetailType() {
        return detailType;
    }
}
