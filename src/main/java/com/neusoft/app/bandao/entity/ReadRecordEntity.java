/*
 * Read-history row for the readRecord table with setters only: callers fill newsId, newsType and
 * readTime, all strings, and nothing here reads them back.
 */
package com.neusoft.app.bandao.entity;

import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "readRecord")
public class ReadRecordEntity {
    private int id;
    private String newsId;
    private String newsType;
    private String readTime;

    public void setNewsId(String newsId) {
        this.newsId = newsId;
    }

    public void setNewsType(String newsType) {
        this.newsType = newsType;
    }

    public void setReadTime(String readTime) {
        this.readTime = readTime;
    }
}
