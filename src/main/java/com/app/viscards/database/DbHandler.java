/*
 * Keeps one shared DatabaseOperation and a cached user list. Each insert, update or delete goes to
 * the database and then reloads the whole user table into the cache, so getPreviousUsers answers
 * from memory with the rows as of the last such write.
 */
package com.app.viscards.database;

import android.content.Context;

import com.app.viscards.model.UserBean;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Database handler class. It runs the user database operations and
 * holds the loaded user list.
 */
public class DbHandler
{
    private static DbHandler handler=null;
    private DatabaseOperation operation;
    private Vector<UserBean> data;

    private DbHandler(Context ctx) {
        operation = new DatabaseOperation(ctx);
        data = operation.getPreviousUsers();
    }

    /**
     * Only the context of the first call is used; later calls return the existing instance and
     * ignore their context.
     */
    public static DbHandler getInstance(Context ctx)
    {
        if(handler==null)
            handler=new DbHandler(ctx);
        return handler;
    }

    public Vector<UserBean> getPreviousUsers() {
        return data;
    }

    public void insertOrUpdateUser(UserBean user) {
        operation.updateOrInsertUser(user);
        data = operation.getPreviousUsers();
    }

    public void insertOrUpdateUser(ArrayList<UserBean> users) {
        for(UserBean userBean:users)
        {
            // save only users without a card front image
            if(userBean!=null&& userBean.getCardFrontImage().equals(""))
                operation.updateOrInsertUser(userBean);
        }
        data = operation.getPreviousUsers();
    }

    public void deleteUserFromdb(String userId) {
        operation.deleteUser(userId);
        data = operation.getPreviousUsers();
    }

    public void updateImageUrl(String id, String imageUrl) {
        // Unlike the other writes this does not reload the cache, so the cached users keep their
        // old image path until the next reload.
        operation.updateImageUrl(id,imageUrl);
    }
}
