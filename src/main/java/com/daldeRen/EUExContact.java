/*
 * Reads every device contact that has a phone number and hands the list to the page's JavaScript
 * as one JSON array string. Search starts a background thread running getContactItem, which walks
 * the contacts cursor in localized name order, runs a second phone query for each contact, and
 * finally calls uexMContact.cbSearch.
 */
package com.daldeRen;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import org.json.JSONObject;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

public class EUExContact extends EUExBase {
	/**
	 * Cursors are held in fields rather than locals so the catch block can close whichever one was
	 * open when a step failed.
	 */
	private Cursor phones = null;
	private Cursor cur = null;

	public EUExContact(Context context, EBrowserView view) {
		super(context, view);
	}
	
	/**
	 * Parameters are ignored; the query runs off the calling thread and the result arrives only
	 * through the JavaScript callback.
	 */
	public void Search(String[] parm){
		new Thread(new Runnable(){
			public void run() {
				getContactItem();
			}
		}).start();
	}
	protected void getContactItem(){
		try{
    	    ContentResolver cr = mContext.getContentResolver();
    	    cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "display_name COLLATE LOCALIZED ASC");
    	    String strJs = null;
    	    if(cur.moveToFirst()){
    	    int idColumnIndex = cur.getColumnIndex(ContactsContract.Contacts._ID);
    	    int nameColumnIndex = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
    	    do {
    	    String contactId = cur.getString(idColumnIndex);//获取Id
    	    String contactName = cur.getString(nameColumnIndex);//获取显示名称   
    	    int hasPhoneNumber = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));//是否有电话号码
    	    if (hasPhoneNumber > 0) {		
    	        // Phone rows are matched by the contact id pasted into the selection, so a contact
    	        // with two numbers yields two array entries with the same name.
    	        phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
    	        null,
    	        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
    	        if(phones.moveToFirst()){
        	        do {
        	            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        	            if(strJs == null){
        	            	// The +86 prefix and all spaces are removed, so "+86 138 0013" becomes
        	            	// "1380013".
        	            	strJs = "{\"name\":"+JSONObject.quote(contactName)+",\"num\":"+JSONObject.quote(phoneNumber.replace("+86", "").replace(" ", ""))+"}";
        	            }
        	            else{
        	            	strJs += ",{\"name\":"+JSONObject.quote(contactName)+",\"num\":"+JSONObject.quote(phoneNumber.replace("+86", "").replace(" ", ""))+"}";
        	            }
        	        } while (phones.moveToNext());
    	         }
    	        phones.close();
             }
    	    } while (cur.moveToNext());
        }
    	    Log.i("TAG","bbbbbb");
    	    cur.close();
    	    // The array text is quoted once more as a JavaScript string literal, so cbSearch
    	    // receives a string, and "[]" when no numbers were found.
    	    String jsCallBack = "javascript:uexMContact.cbSearch("+JSONObject.quote("["+(strJs == null ? "" : strJs)+"]")+");";
    		onCallback(jsCallBack);
     	}catch(Exception ex){
     		Log.e("ERROR", "ERROR: "+ex.toString());
     		if (cur != null) {
     			cur.close();
     		}
     		if (phones != null) {
     			phones.close();
     		}
     	}	
	}
	protected boolean clean() {
		return false;
	}
}
