/*
 * Same pattern as NewsDao but for service data. Service columns are rows with columnType '2',
 * replaced as a whole on save. Service items are NewsEntity rows with newsType
 * Constant.TYPE_SERVICE, read back by column and startRecord page. Saving a first page clears the
 * column, then updates items by newsId or inserts them with their paging markers.
 */
package com.neusoft.app.bandao.dao;

import android.content.Context;
import android.database.DatabaseUtils;
import android.util.Log;

import com.neusoft.app.bandao.commons.Constant;
import com.neusoft.app.bandao.entity.NewsColumnEntity;
import com.neusoft.app.bandao.entity.NewsEntity;
import com.neusoft.app.bandao.utils.CommonUtil;

import java.util.List;

import net.tsz.afinal.FinalDb;

import org.apache.commons.lang.StringUtils;

public class ServiceDao {
	private static String TAG = ServiceDao.class.getName();

	private Context mContext;
	private FinalDb mFinalDB;

	public ServiceDao(Context context) {
		this.mContext = context;
		this.mFinalDB = CommonUtil.getLocalDb(mContext);

	}

	private static String quote(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	// save
	public <T> void saveServiceData(List<T> dataList) {
		Log.i(TAG, "保存服务数据 saveServiceColumn");

		mFinalDB.beginTransaction();
		// Every column with columnType '2' is removed before the new list is saved, all in one
		// transaction.
		mFinalDB.deleteByWhere(NewsColumnEntity.class, "columnType = '2'");
		for (T entity : dataList) {
			mFinalDB.save(entity);
		}
		mFinalDB.setTransactionSuccessful();
		mFinalDB.endTransaction();

	}

	// get Column
	public List<NewsColumnEntity> getServiceColumn() {
		Log.i(TAG, "从本地获取服务栏目信息 getServiceColumn");

		List<NewsColumnEntity> columns = mFinalDB.findAllByWhere(
				NewsColumnEntity.class, "columnType = '2'", "id");

		return columns;
	}

	// get ServiceList
	public List<NewsEntity> getServiceList(NewsColumnEntity column,
			String startRecord, int len) {
		Log.i(TAG, "从本地获取服务一览 getServiceList");

		// Returns the rows saved under this page marker, ordered by id and capped at len through
		// the appended LIMIT.
		List<NewsEntity> serviceList = mFinalDB.findAllByWhere(
				NewsEntity.class,
				"columnId = " + quote(column.getColumnId()) + " and newsType= '"
						+ Constant.TYPE_SERVICE + "' and startRecord = "
						+ quote(startRecord), "id LIMIT " + len);

		return serviceList;
	}

	// save serviceList
	public void saveServiceList(List<NewsEntity> serviceList,
			String startRecord, String nextRecord) {
		Log.i(TAG, "保存服务一览数据 saveServiceList");

		mFinalDB.beginTransaction();

		// The first-page delete filters by columnId alone, so it removes every NewsEntity row of
		// that column, whatever its newsType. On an empty list, get(0) throws and is logged.
		if (StringUtils.equals(startRecord, "")) {
			try {
				mFinalDB.deleteByWhere(NewsEntity.class,
						"columnId = " + quote(serviceList.get(0).getColumnId()));
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}

		// Existing newsIds are updated in place and keep their old paging fields; only new rows
		// get this page's startRecord and nextRecord.
		for (NewsEntity serviceEntity : serviceList) {
			List<NewsEntity> tmpList = mFinalDB.findAllByWhere(
					NewsEntity.class,
					"newsId = " + quote(serviceEntity.getNewsId()));
			if (tmpList != null && tmpList.size() != 0) {
				// 存在，需要更新
				mFinalDB.update(serviceEntity,
						"newsId = " + quote(serviceEntity.getNewsId()));
			} else {
				// 不存在，需要新增
				serviceEntity.setStartRecord(startRecord);
				serviceEntity.setNextRecord(nextRecord);
				mFinalDB.save(serviceEntity);
			}
		}

		mFinalDB.setTransactionSuccessful();
		mFinalDB.endTransaction();
	}
}
