/*
 * Stores news columns, news lists, hot news and read records in the local FinalDb from CommonUtil,
 * and reads them back. Writes run inside a transaction. Column and hot-news saves replace their
 * old rows outright. List saves clear the column on a first page, then update rows by newsId or
 * insert them. Inserted rows are tagged with startRecord and nextRecord, so getNewsList can later
 * return the same page by its startRecord. Where clauses are built as strings, with each variable
 * value passed through quote.
 */
package com.neusoft.app.bandao.dao;

import android.content.Context;
import android.database.DatabaseUtils;
import android.util.Log;

import com.neusoft.app.bandao.commons.Constant;
import com.neusoft.app.bandao.entity.NewsColumnEntity;
import com.neusoft.app.bandao.entity.NewsEntity;
import com.neusoft.app.bandao.entity.ReadRecordEntity;
import com.neusoft.app.bandao.utils.CommonUtil;

import java.util.List;

import net.tsz.afinal.FinalDb;

import org.apache.commons.lang.StringUtils;

public class NewsDao {
	private static String TAG = NewsDao.class.getName();

	private Context mContext;
	private FinalDb db;

	public NewsDao(Context context) {
		this.mContext = context;
		this.db = CommonUtil.getLocalDb(mContext);
	}

	/**
	 * sqlEscapeString wraps the text in single quotes and doubles any quote inside. String.valueOf
	 * turns null into the text "null", so a null id matches the literal 'null'.
	 */
	private static String quote(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	// 保存新闻一览
	public void addNews(List<NewsEntity> list, String startRecord,
			String nextRecord) {
		Log.i(TAG, "保存新闻一览数据 addNews");
		db.beginTransaction();

		// An empty startRecord marks the first page, so the column's regular news is cleared
		// first. StringUtils.equals is null-safe: a null startRecord skips the delete. On an empty
		// list, get(0) throws; the error is logged and the loop saves nothing.
		if (StringUtils.equals(startRecord, "")) {
			try {
				db.deleteByWhere(NewsEntity.class,
						"columnId = " + quote(list.get(0).getColumnId())
								+ " and newsType= '" + Constant.TYPE_NEWS
								+ "'");
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}

		// Each item is looked up by newsId. Existing rows are updated without touching their
		// paging fields, so they stay with the page they were first saved under.
		for (NewsEntity news : list) {
			List<NewsEntity> tmpList = db.findAllByWhere(NewsEntity.class,
					"newsId = " + quote(news.getNewsId()));
			if (tmpList != null && tmpList.size() != 0) {
				// 存在，需要更新
				db.update(news, "newsId = " + quote(news.getNewsId()));
			} else {
				// 不存在，需要新增
				news.setStartRecord(startRecord);
				news.setNextRecord(nextRecord);
				db.save(news);
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	// 保存新闻栏目
	public <T> void addNewsColumn(List<T> list) {
		Log.i(TAG, "保存新闻数据 addNewsColumn");
		db.beginTransaction();
		// Every column with columnType '1' is removed and replaced by the given list.
		db.deleteByWhere(NewsColumnEntity.class, "columnType = '1'");
		for (T o : list) {
			db.save(o);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	// 保存热点新闻
	public <T> void addHotNews(List<NewsEntity> list) {
		Log.i(TAG, "保存热点新闻数据 addNews");
		db.beginTransaction();

		try {
			// Hot news for the column is replaced wholesale. On an empty list, get(0) throws and
			// is logged, and nothing is saved.
			db.deleteByWhere(NewsEntity.class,
					"columnId = " + quote(list.get(0).getColumnId())
							+ " and newsType= '" + Constant.TYPE_HOTNEWS
							+ "' ");
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		for (NewsEntity news : list) {
			db.save(news);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public List<NewsColumnEntity> getNewsColumn() {
		Log.i(TAG, "从本地获取新闻栏目信息 getNewsColumn");

		List<NewsColumnEntity> columns = db.findAllByWhere(
				NewsColumnEntity.class, "columnType = '1'", "id");

		return columns;
	}

	public List<NewsEntity> getHotNews(NewsColumnEntity column) {
		Log.i(TAG, "从本地获取热点新闻信息 getNewsColumn");

		// "LIMIT 3" rides on the order-by argument, so at most the first three rows by id come
		// back.
		List<NewsEntity> columns = db.findAllByWhere(NewsEntity.class,
				"newsType = '3' and columnId = "
						+ quote(column.getColumnId()), "id LIMIT 3");

		return columns;
	}

	public List<NewsEntity> getNewsList(NewsColumnEntity column,
			String startRecord, int len) {
		Log.i(TAG, "从本地获取新闻一览 getNewsList");

		// Only rows inserted with this startRecord match; len is appended after the order clause
		// as the row cap.
		List<NewsEntity> newsList = db.findAllByWhere(NewsEntity.class,
				"columnId = " + quote(column.getColumnId())
						+ "  and newsType= '" + Constant.TYPE_NEWS
						+ "'  and startRecord=" + quote(startRecord), "id LIMIT "
						+ len);

		return newsList;
	}

	// 添加阅读记录
	public void addReadRecord(NewsEntity entity) {
		Log.i(TAG, "添加阅读记录 addReadRecord");

		// A record is added only when the lookup returns an empty, non-null list. Repeat reads of
		// the same newsType and newsId therefore add nothing.
		List<ReadRecordEntity> list = getReadRecord(entity);
		if (list != null && list.size() == 0) {
			db.beginTransaction();
			ReadRecordEntity recordEntity = new ReadRecordEntity();
			recordEntity.setNewsId(entity.getNewsId());
			recordEntity.setNewsType(entity.getNewsType());
			recordEntity.setReadTime(CommonUtil.getTodayDate());
			db.save(recordEntity);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	public List<ReadRecordEntity> getReadRecord(NewsEntity entity) {
		Log.i(TAG, "从本地获取阅读记录 getReadRecord");

		List<ReadRecordEntity> recordList = db.findAllByWhere(
				ReadRecordEntity.class,
				"newsType = " + quote(entity.getNewsType()) + " and newsId = "
						+ quote(entity.getNewsId()));

		return recordList;
	}
}
