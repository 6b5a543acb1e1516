/*
 * News column row. Serializable with a fixed serialVersionUID, which lets it go into Intent extras
 * or Bundles. columnType is stored but has no getter.
 */
package com.neusoft.app.bandao.entity;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "newsColumn")
public class NewsColumnEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String columnId;
    private String columnName;
    private String columnType;

    public String getColumnId() {
        return columnId;
    }

    public String getColumnName() {
        return columnName;
    }
}
