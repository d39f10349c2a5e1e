/*
 * Runs an action while holding a per-book, per-function lock row in t_fa_function_mutex. The lock
 * is taken by inserting a row only when no row exists for the same object and book, and the
 * affected-row count decides the outcome. The action then runs, and the row is deleted afterwards
 * unless the caller asks to keep it. A kept lock must later be removed with releaseLockWithBook,
 * passing the same object string and a book with the same id.
 */
package kd.fi.fa.business.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;

/**
 * 功能互斥锁：同一账簿同一功能（如 fa_new_depre 折旧）同时只能执行一个，锁记录存于 t_fa_function_mutex。
 */
public class FunctionMutexHelper {
    private static final DBRoute route = DBRoute.of("fa");

    /**
     * 加锁执行，执行完（含异常）释放锁。
     */
    public static void lockWithBook(String object, DynamicObject book, Runnable action) {
        lockWithBook(object, book, true, action);
    }

    /**
     * 加锁执行。账簿已被该功能锁定时抛出业务异常。
     *
     * @param releaseAfter false 时执行成功后不释放锁（由后续分批任务调用 releaseLockWithBook 释放），执行异常时仍释放
     */
    public static void lockWithBook(String object, DynamicObject book, boolean releaseAfter, Runnable action) {
        long bookId = book.getLong("id");
        String sql = "INSERT INTO t_fa_function_mutex (fid, fobject, fassetbookid, fcreatorid, fcreatetime) "
                + "SELECT ?, ?, ?, ?, ? WHERE NOT EXISTS "
                + "(SELECT 1 FROM t_fa_function_mutex WHERE fobject = ? AND fassetbookid = ?)";
        // The existence check and the insert are a single statement. If 0 rows are affected, a row
        // for this object and book already existed, so the caller gets a business error and the
        // action never runs.
        int locked = DB.update(route, sql, new Object[]{DB.genLongId("t_fa_function_mutex"), object, bookId,
                RequestContext.get().getCurrUserId(), new Date(), object, bookId});
        if (locked == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("账簿[%1$s]正在执行[%2$s]，请稍后再试。",
                    "FunctionMutexHelper_0", "fi-fa-business"), book.getString("number"), object));
        }
        // A failure forces release even when releaseAfter is false, so a failed run does not leave
        // the book locked. The exception is then rethrown unchanged.
        boolean release = releaseAfter;
        try {
            action.run();
        } catch (RuntimeException | Error e) {
            release = true;
            throw e;
        } finally {
            if (release) {
                releaseLockWithBook(object, book);
            }
        }
    }

    /**
     * 释放账簿的功能锁。
     */
    public static void releaseLockWithBook(String object, DynamicObject book) {
        // Deletes by object and book id only, so it removes the lock whoever created it. When no
        // row matches, it deletes nothing.
        DB.update(route, "DELETE FROM t_fa_function_mutex WHERE fobject = ? AND fassetbookid = ?",
                new Object[]{object, book.getLong("id")});
    }
}
