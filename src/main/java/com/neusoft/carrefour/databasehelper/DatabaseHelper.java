/*
 * Keeps a single SQLite table of pending upload records and offers a capped insert, a limited read
 * and two kinds of delete over it. initalize must store a Context before the first getInstance
 * call, because getInstance builds the one shared helper from that stored Context, and every
 * instance method then works through that shared helper. The list read, the insert and both
 * deletes lock the static m_oSemphore monitor, open a database, run their SQL and close it in
 * finally. Exceptions inside these methods are caught and dropped: the list read returns the rows
 * gathered so far, the count returns 0 and the boolean methods return false.
 */
package com.neusoft.carrefour.databasehelper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.neusoft.carrefour.entity.UploadInfoEntity;
import com.neusoft.carrefour.preferences.MyServerConfigPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：本类主要负责对整个系统的数据库的创建、更新、删除工作
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    private static final String TAG = "DatabaseHelper";
    private static final boolean LOG = false;

    /**
     * Stored in the database file; raising it makes SQLiteOpenHelper call onUpgrade for an
     * existing database the next time it is opened.
     */
    private static final int DATABASE_VERSION = 1;// 数据库版本号

    private static final String DATABASE_NAME = "carrefour.db";// 数据库名称
    private static final String UPLOAD_TABLENAME = "uploadInfo";// 上传数据到服务器的信息存储表

    /**
     * Column names are public so callers can refer to them; each must match the CREATE TABLE text
     * in sqlTable and the insert column list.
     */
    public static final String ID = "_id";// 普通ID
    public static final String USERID = "strUserId";// 用户ID
    public static final String OPERATIONTIME = "strOperationTime";// 操作时间
    public static final String OPERATIONTYPE = "intOperationType";// 操作类型
    public static final String INOROUTSHOP = "strInorOutShop";//进店或出店
    public static final String MYSHOP = "strMyShop";// 闪电超市ID
    public static final String CLIENTVERSION = "strClientVersion";// 客户端版本
    public static final String STATUS = "intUploadStatus";// 上传状态
    public static final String MOREINFO = "strMoreInfo";// 扩展信息

    /**
     * The single shared helper, created lazily by getInstance and used by every instance method in
     * place of this.
     */
    private static DatabaseHelper m_oDatabaseHelper = null;

    /**
     * Set once by initalize and later passed to the preferences load on every insert.
     */
    private static Context m_oContext = null;
    // 信号量
    private static Object m_oSemphore = new Object();

    /**
     *@FunctionName:initalize
     *@Description:数据库初始化的类
     */
    public static boolean initalize(Context oContext)
    {
        boolean bRet = false;

        // Only the first non-null Context is kept. For example, initalize(a) returns true, then
        // initalize(b) returns false and a stays in use. A null argument returns false and changes
        // nothing.
        if (m_oContext == null && oContext != null)
        {
            m_oContext = oContext;
            bRet = true;
        }

        return bRet;
    }

    /**
     *@FunctionName:getInstance
     *@Description:生成一个数据库连接
     */
    public static synchronized DatabaseHelper getInstance()
    {
        // The method is synchronized on the class, so two threads cannot both create a helper. If
        // initalize has not run yet, the helper is built with a null Context.
        if (m_oDatabaseHelper == null)
        {
            m_oDatabaseHelper = new DatabaseHelper(m_oContext, DATABASE_NAME,
                    null, DATABASE_VERSION);
        }

        return m_oDatabaseHelper;
    }

    /**
     *@FunctionName:DatabaseHelper
     *@Description:Helper的构造方法
     */
    private DatabaseHelper(Context context, String name,
                           SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    /**
     *@FunctionName:onCreate
     *@Description:创建上传信息的表
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Runs only when the database file is first created; IF NOT EXISTS in sqlTable keeps the
        // statement harmless if the table is already there.
        db.execSQL(sqlTable); // 创建上传信息的表
    }

    /**
     *@FunctionName:onUpgrade
     *@Description:上传信息表的更新
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        upgradeDatabase(db, oldVersion, newVersion);
    }

    /**
     *@FunctionName:upgradeDatabase
     *@Description:简单数据库更新
     */
    private void upgradeDatabase(SQLiteDatabase db, int oldVersion,
                                 int newVersion)
    {
    }

    /**
     *@FunctionName:closeCursor
     *@Description:关闭游标
     */
    private static void closeCursor(Cursor oCursor)
    {
        // Accepts null so finally blocks can call it whether or not the query ran; errors from
        // close are ignored.
        if (oCursor != null)
        {
            try
            {
                oCursor.close();
            } catch (Exception e)
            {
            }
        }
    }

    /**
     *@FunctionName:closeDatabase
     *@Description:关闭数据库
     */
    private static void closeDatabase(SQLiteDatabase oDatabase)
    {
        // Same null-tolerant pattern as closeCursor, used by every query method's finally block.
        if (oDatabase != null)
        {
            try
            {
                oDatabase.close();
            } catch (Exception e)
            {

            }
        }
    }

    /**
     *@FunctionName:getNeedUploadInfoListWithNum
     *@Description:根据需求的数量获取要上传信息
     */
    public List<UploadInfoEntity> getNeedUploadInfoListWithNum(int uploadNum)
    {
        // 同步控制，查询完成后立即释放
        synchronized (m_oSemphore)
        {
            Cursor cursor = null;
            SQLiteDatabase db = null;

            List<UploadInfoEntity> oUploadEntityList = new ArrayList<UploadInfoEntity>();

            try
            {
                // Goes through the shared helper rather than this, so the method behaves the same
                // whichever reference it is called on.
                db = m_oDatabaseHelper.getReadableDatabase();

                // A negative count reads every row. A count of 0 or more applies "limit 0,?",
                // which starts at offset 0 and returns at most uploadNum rows. So uploadNum 0
                // yields an empty list, and uploadNum 10 on a 4-row table yields 4 rows.
                if (0 > uploadNum)
                {
                    cursor = db
                            .rawQuery("select * from " + UPLOAD_TABLENAME, null);
                }
                else
                // 按照数量查询
                {
                    // rawQuery takes its bind arguments as strings, so the count is converted with
                    // String.valueOf.
                    cursor = db
                            .rawQuery("select * from " + UPLOAD_TABLENAME
                                            + " limit 0,?",
                                    new String[]
                                            {
                                                    String.valueOf(uploadNum),});
                }

                // 游标不在第一条记录之前时，将其移回起始位置
                if (!cursor.isBeforeFirst())
                {
                    // Rewinding to -1 lets the moveToNext loop below start at the first row.
                    cursor.moveToPosition(-1);
                }

                // Indexes are looked up once by name, so the loop does not depend on the table's
                // column order.
                int iUserIdIndex = cursor.getColumnIndex(USERID);
                int iTimeIndex = cursor.getColumnIndex(OPERATIONTIME);
                int iTypeIndex = cursor.getColumnIndex(OPERATIONTYPE);
                int iInorOutIndex = cursor.getColumnIndex(INOROUTSHOP);
                int iMyShopIndex = cursor.getColumnIndex(MYSHOP);
                int iVersionIndex = cursor.getColumnIndex(CLIENTVERSION);
                int iStatusIndex = cursor.getColumnIndex(STATUS);
                int iMoreInfoIndex = cursor.getColumnIndex(MOREINFO);

                // 逐条读取记录
                while (cursor.moveToNext())
                {
                    // Each row becomes a new entity filled from the eight data columns; _id is not
                    // read.
                    UploadInfoEntity oUploadEntity = new UploadInfoEntity();

                    oUploadEntity.strUserId = cursor.getString(iUserIdIndex);
                    oUploadEntity.strOperationTime = cursor
                            .getString(iTimeIndex);
                    oUploadEntity.intOperationType = cursor.getInt(iTypeIndex);
                    oUploadEntity.strInorOutShop = cursor
                            .getString(iInorOutIndex);
                    oUploadEntity.strMyShop = cursor.getString(iMyShopIndex);
                    oUploadEntity.strClientVersion = cursor
                            .getString(iVersionIndex);
                    oUploadEntity.intUploadStatus = cursor.getInt(iStatusIndex);
                    oUploadEntity.strMoreInfo = cursor.getString(iMoreInfoIndex);

                    // 加入到队列中
                    oUploadEntityList.add(oUploadEntity);
                }

            } catch (Exception e)
            {
            } finally
            {
                // Runs on success and on failure, so the cursor and the database are released
                // before the lock is given up.
                closeCursor(cursor);
                closeDatabase(db);
            }

            // Never null: after an exception the caller gets the rows read before it, possibly
            // none.
            return oUploadEntityList;
        }
    }

    /**
     *@FunctionName:saveOneUploadInfoToDB
     *@Description:插入上传数据到数据库中
     */
    public boolean saveOneUploadInfoToDB(UploadInfoEntity uploadEntity)
    {
        boolean bRet = false;
        SQLiteDatabase db = null;

        // A null entity returns false without taking the lock or touching the database.
        if (null == uploadEntity)
        {
            return bRet;
        }

        // 同步
        synchronized (m_oSemphore)
        {
            // 访问Preference中的最大值
            MyServerConfigPreferences.load(m_oContext, 0);
            // The row cap comes from MyServerConfigPreferences after load is called with the
            // stored Context.
            int oMaxValue = MyServerConfigPreferences.getDatabaseMax();

            // 获取数据库中的记录数
            int oRecValue = getUploadTableCount();

            // When the table already holds at least the cap, the oldest cap/3 rows in _id order
            // are deleted before inserting. For example, with a cap of 300 and 300 rows, 100 rows
            // are deleted and then the new row goes in. With a cap below 3, cap/3 is 0 and
            // deleteUploadInfoWithNum removes nothing. That nested delete locks m_oSemphore again,
            // which Java permits because this thread already holds it.
            if (oRecValue >= oMaxValue)
            {
                // 删除配置值1/3数量的记录
                deleteUploadInfoWithNum(oMaxValue / 3);
            }

            try
            {
                // The write database is opened only after the trim step, which has already closed
                // its own handle.
                db = m_oDatabaseHelper.getWritableDatabase();

                // 将上传数据插入数据库的sql语句
                db.execSQL("insert into " + UPLOAD_TABLENAME + "(" + USERID
                                + "," + OPERATIONTIME + "," + OPERATIONTYPE + ","
                                + INOROUTSHOP + "," + MYSHOP + "," + CLIENTVERSION
                                + "," + STATUS + "," + MOREINFO
                                + ") values(?,?,?,?,?,?,?,?)",
                        new Object[]
                                {uploadEntity.strUserId, uploadEntity.strOperationTime,
                                        uploadEntity.intOperationType, uploadEntity.strInorOutShop,
                                        uploadEntity.strMyShop, uploadEntity.strClientVersion,
                                        uploadEntity.intUploadStatus, uploadEntity.strMoreInfo,});

                // Reached only if execSQL did not throw, so any SQL failure leaves the result
                // false.
                bRet = true;

            } catch (Exception e)
            {
            } finally
            {
                closeDatabase(db);
            }
        }

        return bRet;
    }

    /**
     *@FunctionName:getUploadTableCount
     *@Description:获取上传信息表中的数据数量
     */
    public int getUploadTableCount()
    {
        // Counts by fetching every row and reading the cursor size, and returns 0 if the query
        // fails. It takes no lock itself; saveOneUploadInfoToDB calls it while holding
        // m_oSemphore, so no other locked writer can change the count before the insert.
        int oRetValue = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = m_oDatabaseHelper.getReadableDatabase();

            cursor = db.rawQuery("select * from " + UPLOAD_TABLENAME, null);

            if (cursor != null)
            {
                oRetValue = cursor.getCount();
            }
        } catch (Exception e)
        {
        } finally
        {
            closeCursor(cursor);
            closeDatabase(db);
        }

        return oRetValue;
    }

    /**
     *@FunctionName:deleteHasUploadInfo
     *@Description:从上传信息表中删除已上传的数据
     */
    public boolean deleteHasUploadInfo(List<UploadInfoEntity> uploadlist)
    {
        boolean bRet = false;

        // Null or empty input returns false before any database work.
        if (null == uploadlist || 0 == uploadlist.size())
        {
            return bRet;
        }

        SQLiteDatabase db = null;
        UploadInfoEntity oEntiy = null;
        String sOperatTime = null;
        String sUserId = null;

        // 同步
        synchronized (m_oSemphore)
        {
            try
            {
                db = m_oDatabaseHelper.getWritableDatabase();

                // Each non-null entity deletes every row whose operation time and user ID both
                // equal its own, so duplicate rows with the same pair are removed together. Null
                // entries are skipped.
                for (int i = 0; i < uploadlist.size(); i++)
                {
                    oEntiy = uploadlist.get(i);

                    if (null != oEntiy)
                    {
                        sOperatTime = oEntiy.strOperationTime;
                        sUserId = oEntiy.strUserId;

                        db.execSQL("delete from " + UPLOAD_TABLENAME
                                        + " where " + OPERATIONTIME + "=? and "
                                        + USERID + "=?",// 以操作时间和用户ID为条件删除相应记录
                                new Object[]
                                        {sOperatTime, sUserId,});

                    }
                }

                // Set only after the whole loop. The statements run one at a time with no
                // transaction, so rows deleted before a failing statement stay deleted while false
                // is returned.
                bRet = true;
            } catch (Exception e)
            {
            } finally
            {
                closeDatabase(db);
            }
        }

        return bRet;
    }

    /**
     *@FunctionName:deleteUploadInfoWithNum
     *@Description:从上传信息表中删除相应数量数据
     */
    public boolean deleteUploadInfoWithNum(int deleteNum)
    {
        boolean bRet = false;

        // A zero or negative count returns false and deletes nothing.
        if (0 >= deleteNum)
        {
            return bRet;
        }

        SQLiteDatabase db = null;

        synchronized (m_oSemphore)
        {
            try
            {
                // The subquery picks the rowids of the first deleteNum rows in _id order, and the
                // outer delete removes exactly those rows. For example, deleteNum 100 on 250 rows
                // leaves 150; asking for more rows than exist deletes them all.
                db = m_oDatabaseHelper.getWritableDatabase();

                // 按_id排序删除前deleteNum条记录
                db.execSQL("delete from " + UPLOAD_TABLENAME + " where rowid in (select rowid from " + UPLOAD_TABLENAME + " order by " + ID + " limit ?" + ")",
                        new Object[]{deleteNum,});

                bRet = true;
            } catch (Exception e)
            {
            } finally
            {
                closeDatabase(db);
            }
        }

        return bRet;
    }

    /**
     * 建表sql语句		DEFAULT:默认
     */
    private static final String sqlTable = "CREATE TABLE IF NOT EXISTS "
            + UPLOAD_TABLENAME + " (" + ID + " VARCHAR PRIMARY KEY, " + USERID
            + " VARCHAR, " + OPERATIONTIME + " VARCHAR, " + OPERATIONTYPE
            + " INTEGER DEFAULT 0, " + INOROUTSHOP + " VARCHAR, " + MYSHOP
            + " VARCHAR, " + CLIENTVERSION + " VARCHAR, " + STATUS
            + " INTEGER DEFAULT 0, " + MOREINFO + " VARCHAR);";
}
