/*
 * Lists the document files of one folder and opens a tapped file in DocViewer. onCreate takes the
 * folder from a "path" extra, or from the parent of an attachment path, which it opens at once.
 * CreateDocList then has makeDocFileList filter and sort the folder's names into items and
 * docFileDirContents, and hands items to ListDocsListAdapter. onListItemClick maps the tapped
 * position back to docFileDirContents to build the full path. The activity registers itself in
 * Global.m_ListDocsListContext while alive and finishes on resume when the folder holds no
 * documents.
 */
package com.gardatix.legacy.airmedia;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.telverel.viewer.DocViewer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ListDocsList extends ListActivity  {

	String fileDirectory;
	String fileDirAndName;
	String folderName;
	
	private int fileNumOfTargetDir;
	/**
	 * Filtered, sorted names in folderName; never null once makeDocFileList has run, which
	 * onResume relies on.
	 */
	private String[] docFileDirContents;
	private List<String> items = null;
	private ProgressDialog pd = null;
	/**
	 * folderName plus a trailing slash, put before a list name to form the path sent to DocViewer.
	 */
	String fileAbsDir;
	Bundle bundle = null;
	/**
	 * Attachment path from the launching intent; when empty, the "path" extra chooses the folder
	 * instead.
	 */
	String attachmentFile = "";
	Intent m_Intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTitle(getString(R.string.STR_IDX_TITLE_DOCUMENT));
        setContentView(R.layout.list_docs_list);
        
        Log.w("AWSENDER", "ListDocsList::onCreate");
        
        Global.m_ListDocsListContext = this;
        

        m_Intent = getIntent();
        bundle = m_Intent.getExtras();
		if(bundle != null){
			if(bundle.getString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE))!=null )
				attachmentFile = bundle.getString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE));
		}
        items = new ArrayList<String>();
       
        // This branch still builds the list for the attachment's folder below, so returning from
        // the viewer shows that folder.
        if(attachmentFile.length() > 0){
        	
        	Log.i("AWSENDER", "ListDocsList:: attachmentFile = "+attachmentFile);
			Intent intent = new Intent();
			
	
			// Everything before the last slash, e.g. "/sdcard/Docs/a.pdf" gives "/sdcard/Docs";
			// the path must contain a slash, since lastIndexOf returns -1 otherwise and substring
			// throws.
			folderName = attachmentFile.substring(0, attachmentFile.lastIndexOf("/"));
			
			Bundle sendBundle = new Bundle();

			sendBundle.putString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE), attachmentFile);
			
	        intent.putExtras(sendBundle);
	        intent.setClass(this, DocViewer.class);
    		System.gc();
    		attachmentFile = "";
	        this.startActivity(intent);
				
        }
        else{
        	if(bundle != null && bundle.getString("path")!=null){
        		fileDirectory = bundle.getString("path");
        		folderName = fileDirectory;
        		
        	}
        }
        
    	CreateDocList();
    }
    
    /**
     * Keeps only document names, then sorts them. items and docFileDirContents end up in the same
     * order, so a list position indexes both.
     */
    public void makeDocFileList(){
    	
    	// No path, or a folder that is missing or unreadable, lists nothing.
    	if(folderName != null)
    		docFileDirContents = makeListArray(folderName);
    	if(docFileDirContents == null)
    		docFileDirContents = new String[0];
        
        // Names that pass the filter are packed at the front, and tempCount ends as how many
        // passed.
        String[] tempFileDirContents = new String[docFileDirContents.length];
        int tempCount = 0;
        
        for (int i = 0; i < docFileDirContents.length; i++) {
        	// A substring match anywhere in the lower-cased name, not an end-of-name test, so
        	// "Notes.TXT" and "notes.txt.bak" both pass.
        	if(docFileDirContents[i].toLowerCase().contains(".txt")|docFileDirContents[i].toLowerCase().contains(".xls")|
            		docFileDirContents[i].toLowerCase().contains(".ppt")|docFileDirContents[i].toLowerCase().contains(".pdf")|
            		docFileDirContents[i].toLowerCase().contains(".docx")|docFileDirContents[i].toLowerCase().contains(".pptx")|
            		docFileDirContents[i].toLowerCase().contains(".doc")|docFileDirContents[i].toLowerCase().contains(".xlsx")|
            		docFileDirContents[i].toLowerCase().contains(".pps")){
        		
        		tempFileDirContents [tempCount] = docFileDirContents[i];
        		tempCount++;
        	}
        }
        
        docFileDirContents = null;
        // Copying only tempCount entries leaves no null slots for the sort or the list.
        docFileDirContents = new String[tempCount];
        
        System.arraycopy(tempFileDirContents, 0, docFileDirContents, 0, tempCount);
        
        // Group documents by file extension
        Arrays.sort(docFileDirContents, new Comparator<String>() {
        	@Override
            public int compare(String lhs, String rhs) {
        		int compareTo = 0;
        		
        		if(lhs.length()>0 && rhs.length()>0){
        			
        			String FileExtension1 = lhs.substring(lhs.lastIndexOf('.')+1);
        			String FileExtension2 = rhs.substring(rhs.lastIndexOf('.')+1);
        			compareTo = FileExtension1.compareTo(FileExtension2); 
                }
                return compareTo;
            }
            
        });
        // Refilled in place, so the list object CreateDocList hands to the adapter stays the same.
        items.clear();
        for (int i = 0; i < tempCount; i++) {
        	items.add(docFileDirContents[i]);
            
        }
    	fileAbsDir = folderName + "/";
    	
    	System.gc();	
    	
    }
    
    /**
     * File.list returns null when the path is not a readable directory, and gives names in no
     * guaranteed order.
     */
    public String[] makeListArray(String fileDir){

        File file1 = new File(fileDir);

		return file1.list();
    }
   
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		
		switch (keyCode) {
		// BACK is only logged; the default handling below still runs.
		case KeyEvent.KEYCODE_BACK:
			
			Log.v("AWSENDER","ListDocsList:: onKeyDown() KEYCODE_BACK");
			break;

		}

		return super.onKeyDown(keyCode, msg);
	}	

	@Override
	protected void onRestart() {
		Log.w("AWSENDER", "ListDocsList::onRestart");

		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		
		Log.w("AWSENDER","ListDocsList::onResume");
		
		
		// onCreate has already set docFileDirContents, so an empty folder closes the screen, also
		// when coming back from a viewer opened for an attachment.
		if (docFileDirContents.length <= 0){

			this.finish();
		}

		System.gc();
		
		try {
			TimeUnit.MILLISECONDS.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		super.onResume();
		
	}

	@Override
	protected void onStart() {

		Log.w("AWSENDER", "ListDocsList::onStart");
		
		super.onStart();
		
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		
		Log.w("AWSENDER","ListDocsList::onPause");
		
		System.gc();
		
		try{
			TimeUnit.MILLISECONDS.sleep(300);
		}catch(InterruptedException e){
			e.printStackTrace();
		}
		
		super.onPause();
		
	}

	@Override
	protected void onDestroy() {
		
		Log.w("AWSENDER","ListDocsList::onDestroy");
		// Cleared only if it still points here, so a newer instance that has registered since is
		// left in place.
		if(Global.m_ListDocsListContext == this)
			Global.m_ListDocsListContext = null;
		
		System.gc();
		
		try{
			TimeUnit.MILLISECONDS.sleep(500);
		}catch(InterruptedException e){
			e.printStackTrace();
		}
		
		super.onDestroy();
	}
    
    protected void CreateDocList() {
    	
    	Log.v("GridView", "CreateDocList()");
    	
    	makeDocFileList();
        
    	setListAdapter(new ListDocsListAdapter(this, items));
        
    }
    

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	
        Log.v("AWSENDER", "listDocsList:: onListItemClick(), position: "+position);
        
        
        super.onListItemClick(l, v, position, id);

        Log.v("AWSENDER", "listDocsList:: onListItemClick(), path: "+fileAbsDir + "" + docFileDirContents[position]);

		Intent intent = new Intent();
		// The viewer gets only a "path" extra here, not the attachment key used in onCreate.
		Bundle bundle = new Bundle();

		
		// position is valid here because items was filled from docFileDirContents in the same
		// order.
		bundle.putString("path", fileAbsDir + docFileDirContents[position]);
        intent.putExtras(bundle);
		intent.setClass(this, DocViewer.class);
		System.gc();
    	try{
    		TimeUnit.MILLISECONDS.sleep(300);
    	}catch(InterruptedException e){
    		e.printStackTrace();
    	}
		startActivity(intent);
    
    }

}
