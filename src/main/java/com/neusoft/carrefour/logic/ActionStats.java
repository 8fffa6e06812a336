/*
 * Collects advertisement actions in memory, writes them to a file, and uploads the file contents
 * in batches through SaveAdvActionLogic, one run at a time. Each run moves pending text into a
 * temporary file, uploads it, and clears that file only on success, so failed batches are retried
 * on the next run. The list, both files and the run queue live in the one shared instance from
 * getInstance.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.entity.ADVActionEntity;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.util.FileUtil;
import com.neusoft.carrefour.util.StringFuncsUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class ActionStats {

	private static final boolean LOG = false;
	private static final String TAG = "ActionStats";

	/** 广告行为记录 */
	private List<ADVActionEntity> advActionList = null;
	/** 广告行为记录文件 */
	private File actionFile = null;
	/** 广告行为记录临时文件 */
	private File actionTmpFile = null;
	/** 广告行为记录处理队列 */
	private Queue<String> taskQueue = null;
	/** 自身实例 */
	private static ActionStats asSelf = null;

	public static ActionStats getInstance() {
		if (null == asSelf) {
			asSelf = new ActionStats();
		}
		return asSelf;
	}

	/**
	 * 添加广告行为记录。
	 * 
	 * @param strADVId
	 *            广告id
	 * @param strActionType
	 *            行为id
	 */
	public void addAdvAction(String strADVId, String strActionType) {
		// Null or empty ids or action types are dropped silently. Each accepted action is stamped
		// with the current time.
		if (null == strADVId || null == strActionType || strADVId.equals("")
				|| strActionType.equals("")) {
			return;
		}

		if (null == advActionList) {
			advActionList = new ArrayList<ADVActionEntity>();
		}
		ADVActionEntity actionEntity = new ADVActionEntity();
		actionEntity.setADVId(strADVId);
		actionEntity.setActionType(strActionType);
		actionEntity.setActionDate(StringFuncsUtil.getCurrentTime());
		advActionList.add(actionEntity);
	}

	/**
	 * 开启广告行为记录同步任务。
	 */
	public void startAdvActionSynchronizedTask() {
		if (null == taskQueue) {
			taskQueue = new LinkedList<String>();
		}
		// Each request adds a placeholder token, and only the request that makes the size 1 starts
		// a run. Later tokens are consumed one by one as runs finish, so uploads never overlap.
		taskQueue.add("task");
		if (1 == taskQueue.size()) {
			startAdvAction();
		}
	}

	private void startAdvAction() {
		if (null == actionTmpFile) {
			actionTmpFile = new File(AddressUtil.getAdvActionTmpFile());
		}

		if (null == actionFile) {
			actionFile = new File(AddressUtil.getAdvActionFile());
		}

		String strTmpFile = "";

		try {
			if (!actionTmpFile.exists()) {
				actionTmpFile.createNewFile();
			}
			strTmpFile = FileUtil.readFile(actionTmpFile.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (null == strTmpFile) {
			strTmpFile = "";
		}

		if (null == actionFile) {
			actionFile = new File(AddressUtil.getAdvActionFile());
		}

		String strFile = "";

		try {
			if (!actionFile.exists()) {
				actionFile.createNewFile();
			}
			strFile = FileUtil.readFile(actionFile.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (null == strFile) {
			strFile = "";
		}

		// When neither file has anything pending, the token is consumed and the next queued run,
		// if any, starts at once.
		if (strFile.equals("") && strTmpFile.equals("")) {
			taskQueue.poll();
			if (0 != taskQueue.size()) {
				startAdvAction();
			}
			return;
		}

		// Main-file text goes before any leftovers from a failed upload, and the combined text
		// replaces the temporary file. The main file is then emptied so actions saved meanwhile
		// are not sent twice.
		strFile += strTmpFile;
		FileUtil.writeFile(actionTmpFile.getAbsolutePath(), strFile, false);
		FileUtil.writeFile(actionFile.getAbsolutePath(), "", false);

		// Every record ends with a comma, so "1|t1|A,2|t2|B," splits into two records;
		// String.split drops the trailing empty piece.
		String[] actionList = strFile.split(",");

		SaveAdvActionLogic oGALL = new SaveAdvActionLogic();
		oGALL.setActions(actionList);

		CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {

			@Override
			protected void onPostExecute(CarrefourAsyncTaskData result) {
				SaveAdvActionLogic oGALL = (SaveAdvActionLogic) result;
				// Only a 200 status with a parsed response clears the temporary file. Otherwise
				// its content is kept and merged again on the next run.
				if ("200".equals(oGALL.getResponseStatus())
						&& oGALL.isResponseParseOk()) {
					FileUtil.writeFile(actionTmpFile.getAbsolutePath(), "",
							false);
				}
				taskQueue.poll();
				if (0 != taskQueue.size()) {
					startAdvAction();
				}
			}
		};
		CarrefourAsyncTaskExecutor oExecutor = new CarrefourAsyncTaskExecutor();
		oExecutor.execute(oCarrefourAsyncTask, oGALL);

	}

	public void saveActListToFile() {
		try {
			String strList = "";
			if (null == actionFile) {
				actionFile = new File(AddressUtil.getAdvActionFile());
			}
			if (!actionFile.exists()) {
				actionFile.createNewFile();
			}
			// The file is created even when there is nothing to save. When actions exist, all are
			// appended in list order and the list is then emptied.
			if (null == advActionList || 0 == advActionList.size()) {
				return;
			}
			strList += advActionList.get(0).getActionType() + "|"
					+ advActionList.get(0).getActionDate() + "|"
					+ advActionList.get(0).getADVId() + ",";
			for (int i = 1; i < advActionList.size(); i++) {
				strList += advActionList.get(i).getActionType() + "|"
						+ advActionList.get(i).getActionDate() + "|"
						+ advActionList.get(i).getADVId() + ",";
			}
			FileUtil.writeFile(actionFile.getAbsolutePath(),
					strList.substring(0, strList.length()), true);
			advActionList.removeAll(advActionList);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
