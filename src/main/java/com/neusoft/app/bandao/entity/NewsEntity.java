/*
 * Plain bean that afinal maps to the news table, with one getter and setter per column and no
 * logic of its own. Because it implements Serializable, a whole instance can travel through Java
 * serialization, for example as an Intent or Bundle extra, without copying fields by hand. Every
 * value is stored exactly as given.
 */
package com.neusoft.app.bandao.entity;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "news")
public class NewsEntity implements Serializable {

    private String columnId;

    private String newsDescription;

    /**
     * Local numeric key, separate from the string newsId that identifies the item.
     */
    private int id;

    private String newsId;

    private String newsPicName;

    private String newsUrl;

    private String newsPicUrl;

    private String newsTitle;

    /**
     * Primitive int, so an item whose count was never set reads 0.
     */
    private int zanNum;

    private String updateTime;

    /**
     * Kept as a String rather than a boolean; this class never interprets its value.
     */
    private String canComment;

    private String newsType;

    /**
     * startRecord and nextRecord are stored as plain strings; nothing in this class parses or
     * compares them.
     */
    private String startRecord;

    private String nextRecord;

    /**
     * Boxed Integer rather than int, so a missing style stays null instead of defaulting to 0.
     */
    private Integer style;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNewsId() {
        return newsId;
    }

    public void setNewsId(String newsId) {
        this.newsId = newsId;
    }

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public String getNewsTitle() {
        return newsTitle;
    }

    public void setNewsTitle(String newsTitle) {
        this.newsTitle = newsTitle;
    }

    public String getNewsDescription() {
        return newsDescription;
    }

    public void setNewsDescription(String newsDescription) {
        this.newsDescription = newsDescription;
    }

    public String getNewsPicUrl() {
        return newsPicUrl;
    }

    public void setNewsPicUrl(String newsPicUrl) {
        this.newsPicUrl = newsPicUrl;
    }

    public String getNewsPicName() {
        return newsPicName;
    }

    public void setNewsPicName(String newsPicName) {
        this.newsPicName = newsPicName;
    }

    public String getNewsUrl() {
        return newsUrl;
    }

    public void setNewsUrl(String newsUrl) {
        this.newsUrl = newsUrl;
    }

    public int getZanNum() {
        return zanNum;
    }

    public void setZanNum(int zanNum) {
        this.zanNum = zanNum;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getCanComment() {
        return canComment;
    }

    public void setCanComment(String canComment) {
        this.canComment = canComment;
    }

    public String getNewsType() {
        return newsType;
    }

    public void setNewsType(String newsType) {
        this.newsType = newsType;
    }

    public String getStartRecord() {
        return startRecord;
    }

    public void setStartRecord(String startRecord) {
        this.startRecord = startRecord;
    }

    public String getNextRecord() {
        return nextRecord;
    }

    public void setNextRecord(String nextRecord) {
        this.nextRecord = nextRecord;
    }

    public Integer getStyle() {
        return style;
    }

    public void setStyle(Integer style) {
        this.style = style;
    }

}
