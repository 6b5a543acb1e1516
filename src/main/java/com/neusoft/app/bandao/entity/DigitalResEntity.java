/*
 * Plain bean that afinal maps to the digitalPaper table: one row per image entry, holding a date,
 * a name, two publish paths and an order number.
 */
package com.neusoft.app.bandao.entity;

import net.tsz.afinal.annotation.sqlite.Table;

@Table(name="digitalPaper")
public class DigitalResEntity {
    /**
     * Numeric key. The other columns are free text, except originalPlateOrder.
     */
    private int id;
    private String date;
    private String name;
    /**
     * Navigation and full image paths are kept separately, and the getters and setters pass them
     * through unchanged.
     */
    private String imageNavigationPublishPath;

    private String imagePublishPath;

    /**
     * Primitive int, so an entity whose order was never set reads 0, not null.
     */
    private int originalPlateOrder;

    // 设置方法和获取方法
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImagePublishPath() {
        return imagePublishPath;
    }

    public void setImagePublishPath(String imagePublishPath) {
        this.imagePublishPath = imagePublishPath;
    }

    public String getImageNavigationPublishPath() {
        return imageNavigationPublishPath;
    }

    public void setImageNavigationPublishPath(String imageNavigationPublishPath) {
        this.imageNavigationPublishPath = imageNavigationPublishPath;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOriginalPlateOrder() {
		return originalPlateOrder;
	}

	public void setOriginalPlateOrder(int originalPlateOrder) {
		this.originalPlateOrder = originalPlateOrder;
	}

}
