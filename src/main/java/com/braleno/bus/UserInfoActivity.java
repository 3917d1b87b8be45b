/*
 * Shows and edits the device user's avatar, username and sex, keyed by the Android ID, and keeps
 * them in the "ADB_SETTINGS" preferences. Each edit starts a background thread that posts a
 * multipart form through uploadSubmit and reports the outcome to mHandler as a message code; the
 * handler hides the progress panel, re-enables mR1 and shows a toast. When no username is stored,
 * onCreate fetches the profile as XML, parses it with NearUserHandler, saves it and the downloaded
 * avatar, then message 6 makes onStart refresh the views from preferences. init_view must run
 * before onStart or any handler, since they use the views it looks up.
 */
package com.braleno.bus;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class UserInfoActivity extends Activity {
	/**
	 * Action of the launching intent, set again on the intent that goes back to BusMainActivity.
	 */
	private String Attion="";
	private final String TAG = "UserInfoActivity";
	private final String IMAGE_TYPE = "image/*";
	/**
	 * Preferences file holding "uri", "username" and "sex"; every read and write in this activity
	 * uses it.
	 */
	private String Setting_File="ADB_SETTINGS";
    private final int IMAGE_CODE = 0;  
    private Bitmap mSelectBmp=null;
	private TextView mEdit = null;
	private String android_id;
	private String name;
	private RelativeLayout mUploading=null;
	private RelativeLayout mR1=null;
	private Uri mUri=null;
	private Spinner mSp=null;
	private boolean first=false;
	/**
	 * Form fields built up on the UI thread across edits; entries are never removed, so a later
	 * upload resends earlier "sex" or "username" values too.
	 */
	private HashMap<String,String> mp=new HashMap<String,String>();
	private String mHost="http://bus.example:9090/UserInfo.aspx";
	// 0/1: 头像上传结果, 2/3: 用户名修改结果, 4/5: 性别修改结果, 6: 初始数据获取完成
	private Handler mHandler = new Handler() {
	   public void handleMessage(Message msg) {
		   SharedPreferences settings = getSharedPreferences(Setting_File, MODE_PRIVATE);
		   SharedPreferences.Editor editor = settings.edit();
		   switch (msg.what) {
		   case 0:
			   mUploading.setVisibility(View.GONE);
			   mR1.setEnabled(true);
			   // Saving mUri lets onStart reload the avatar, and lets the comparison in
			   // onActivityResult skip re-uploading the same image.
			   editor.putString("uri", mUri.toString());
			   Toast.makeText(UserInfoActivity.this, "修改成功", 1000).show();
			   break;
		   case 1:
			   mUploading.setVisibility(View.GONE);
			   mR1.setEnabled(true);
			   Toast.makeText(UserInfoActivity.this, "失败", 1000).show();
			   break;
		   case 2:
			   mUploading.setVisibility(View.GONE);
			   mR1.setEnabled(true);
			   editor.putString("username", name);
			   mEdit.setText(name);
			   Toast.makeText(UserInfoActivity.this, "修改成功", 1000).show();
			   break;
		   case 3:
			   mUploading.setVisibility(View.GONE);
			   mR1.setEnabled(true);
			   Toast.makeText(UserInfoActivity.this, "失败", 1000).show();
			   break;
		   case 4:
			   mUploading.setVisibility(View.GONE);
			   mR1.setEnabled(true);
			   Toast.makeText(UserInfoActivity.this, "修改成功", 1000).show();
			   break;
		   case 5:
			   mUploading.setVisibility(View.GONE);
			   mR1.setEnabled(true);
			   Toast.makeText(UserInfoActivity.this, "失败", 1000).show();
			   break;
		   case 6:
			   mUploading.setVisibility(View.GONE);
			   mR1.setEnabled(true);
			   // Called directly so username, sex and avatar are reloaded from the preferences the
			   // fetch thread just wrote.
			   onStart();
			   break;
		   }
		   editor.commit();
	   }
	 };
	 /**
	  * Also fires for the setSelection call in onStart; the check against the stored "sex" returns
	  * early there, e.g. stored 1 and position 1 sends nothing.
	  */
	 private AdapterView.OnItemSelectedListener itemlisten=
		 	new AdapterView.OnItemSelectedListener(){
				 @Override
				public void onItemSelected(AdapterView<?> parent, View view,
						final int position, long id) {
					SharedPreferences settings = getSharedPreferences(Setting_File, MODE_PRIVATE);
					if(settings.getInt("sex", 0)==position)return;
					SharedPreferences.Editor edit = settings.edit();
					// Stored before the request is sent, so the check above sees this position as
					// current while the upload runs.
					edit.putInt("sex", position);
					edit.commit();
					mR1.setEnabled(false);
					mUploading.setVisibility(View.VISIBLE);	
					mp.put("id", android_id);
				    mp.put("sex", String.valueOf(position));
				    textShow.setText("性别修改中···");
				    // Each upload sends its own copy, as mp is changed on this thread meanwhile.
				    final HashMap<String, String> p = new HashMap<String, String>(mp);
					new Thread(){
						public void run() {
							try {
							    // Success means the body contains "OK" anywhere; a non-200 reply
							    // gives an empty string and so counts as failure.
							    if (uploadSubmit(mHost, p, null).indexOf("OK")!=-1) {
									   mHandler.obtainMessage(4).sendToTarget();	   
								 }else{
									   mHandler.obtainMessage(5).sendToTarget();
								 }
							} catch (Exception e) {
								e.printStackTrace();
								mHandler.obtainMessage(5).sendToTarget();
							}
					    }
					}.start();
				} 
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
		 	};
	 boolean isfileupdate=false;
	 /**
	  * The avatar is decoded only while mUri is null, so it is read from the content resolver once
	  * per activity instance; later picks set mUri directly in onActivityResult.
	  */
	 protected void onStart() {
		 SharedPreferences settings = getSharedPreferences(Setting_File, MODE_PRIVATE);	
		 String uriString = settings.getString("uri", "");
		 if(!uriString.equals("")&&mUri==null)
		 {
			 mUri=Uri.parse(uriString);
		     ContentResolver cr = this.getContentResolver();
		     try{
		       InputStream in = cr.openInputStream(mUri);
		       mSelectBmp = BitmapFactory.decodeStream(in);
		       in.close();
		       ImageView imageView=(ImageView)findViewById(R.id.img2);
		       // If decoding failed, mSelectBmp is null, convertBitmapPix returns null and the
		       // image view is cleared.
		       imageView.setImageBitmap(convertBitmapPix(mSelectBmp, 88,92));
		       }catch (IOException e){  
			       Log.e("Exception", e.getMessage(),e);  
	   		   	}
		 }
		 mEdit.setText(settings.getString("username", ""));
		 // The stored sex is used as the spinner position, which triggers itemlisten but matches
		 // the stored value.
		 mSp.setSelection(settings.getInt("sex", 0));
		 super.onStart();
	 }
	 /**
	  * Request 1 comes from the image picker opened by rl1, request 2 from the name editor opened
	  * by name_edit; other results are ignored.
	  */
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	   SharedPreferences settings = getSharedPreferences(Setting_File, MODE_PRIVATE);
	   SharedPreferences.Editor editor = settings.edit();
	   if (resultCode == RESULT_OK && requestCode == 1) {     
		   mR1.setEnabled(false);
	       mUri = data.getData();     
	       ContentResolver cr = this.getContentResolver();     
	       try{
	    	  InputStream in = cr.openInputStream(mUri);
	    	  mSelectBmp = BitmapFactory.decodeStream(in);
	    	  in.close();
	    	  ImageView imageView=(ImageView)findViewById(R.id.img2);
	     	  imageView.setImageBitmap(convertBitmapPix(mSelectBmp, 88,92));
	       }catch (IOException e){  
	          Log.e("Exception", e.getMessage(),e);  
  		   }  
	       // The stored "uri" changes only in handler case 0, so after a failed upload the same
	       // image can be picked again and retried.
	       if(!settings.getString("uri", "").equals(mUri.toString())){
	    	   textShow.setText("头像上传中···");
	    	   mUploading.setVisibility(View.VISIBLE);				   
	    	   // "id" is added to this copy only, not to mp; GetFile resolves the path inside the
	    	   // thread.
	    	   final HashMap<String, String> p = new HashMap<String, String>(mp);
			   new Thread(){
				public void run() {
					try {
						p.put("id", android_id);
					    if (uploadSubmit(mHost, p, GetFile(mUri)).indexOf("OK")!=-1) {
						   mHandler.obtainMessage(0).sendToTarget();	   
					    }else{
						   mHandler.obtainMessage(1).sendToTarget();
					    }
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.obtainMessage(1).sendToTarget();
					}
			    }
		     }.start();
	       }  
	    }
	   if (resultCode == RESULT_OK && requestCode == 2) {
		    mR1.setEnabled(false);
			// Kept in a field so handler case 2 can store and show it after the server accepts it.
			name = data.getStringExtra("name");
			textShow.setText("用户名修改中···");
			mp.put("id", android_id);
			mp.put("username", name);
		    mUploading.setVisibility(View.VISIBLE);
		    final HashMap<String, String> p = new HashMap<String, String>(mp);
			new Thread() {
				public void run() {
					try {
						if (uploadSubmit(mHost, p,null).indexOf("OK")!=-1) {
						   mHandler.obtainMessage(2).sendToTarget();	   
					    }else{
						   mHandler.obtainMessage(3).sendToTarget();
					    }
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.obtainMessage(3).sendToTarget();
					}
				}
			}.start();
		}
	   editor.commit();
	   super.onActivityResult(requestCode, resultCode, data);
	 } 
	 /**
	  * Reads the MediaStore DATA column of the first row for the URI and wraps that path; if no
	  * file exists there, uploadSubmit sends the form without a "file" part.
	  */
	 private File GetFile(Uri uri){
		String[] proj = { MediaStore.Images.Media.DATA };  
	    Cursor actualimagecursor = this.managedQuery(uri,proj,null,null,null);  
	    int actual_image_column_index = actualimagecursor  
	            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
	    actualimagecursor.moveToFirst();  
	    String img_path = actualimagecursor  
	            .getString(actual_image_column_index);  
	    return new File(img_path);
	 }
	 /**
	  * Label on the progress panel naming the operation in progress.
	  */
	 private TextView textShow=null;
	 private LoadRemoteImage remoteImage=null;
	 /**
	  * Back returns to BusMainActivity with the original action and finishes; rl1 opens an image
	  * picker as request 1; name_edit opens Name_Eidt with the current name as request 2; the sex
	  * spinner gets itemlisten.
	  */
	 private void init_view() {
		 textShow=(TextView)findViewById(R.id.text);
		 mUploading=(RelativeLayout)findViewById(R.id.r3);
		 mR1=(RelativeLayout)findViewById(R.id.r1);
		 ImageButton mButton=(ImageButton)findViewById(R.id.title_back);
		 mButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	              Intent intent = new Intent(UserInfoActivity.this,BusMainActivity.class);
	              intent.setAction(Attion);
	              startActivity(intent);
	              overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
	              finish();
	            }
	     });
		 mEdit=(TextView)findViewById(R.id.tx_username);
		 RelativeLayout mRl=(RelativeLayout)findViewById(R.id.rl1);
		 mRl.setOnClickListener(new View.OnClickListener() {
	           @Override
	           public void onClick(View v) {
	             Intent intent =new Intent();
	        	 intent.setType(IMAGE_TYPE);    
	        	 intent.setAction(Intent.ACTION_GET_CONTENT);    
	        	 startActivityForResult(intent, 1);
	           }
	     });
		 RelativeLayout mRl2=(RelativeLayout)findViewById(R.id.name_edit);
		 mRl2.setOnClickListener(new View.OnClickListener() {
	           @Override
	           public void onClick(View v) {
	             Intent intent = new Intent(UserInfoActivity.this,Name_Eidt.class);
	             intent.putExtra("name", mEdit.getText().toString());
	             startActivityForResult(intent, 2);
	           }
	     });
		 mSp=(Spinner)findViewById(R.id.tx_usersex);
		 mSp.setOnItemSelectedListener(itemlisten);
   }
	 /**
	  * Null when external storage is not mounted, which makes the fetch thread skip saving the
	  * avatar file.
	  */
	 private String getSDPath(){ 
		 File sdDir = null; 
		 boolean sdCardExist = Environment.getExternalStorageState()   
		                     .equals(Environment.MEDIA_MOUNTED);   
		 if   (sdCardExist)   
		 {                                
		   sdDir = Environment.getExternalStorageDirectory();
		   System.out.println("sd路径是：" +sdDir.toString());
		 }   
		 return sdDir == null ? null : sdDir.toString();  
	 }
     @Override
	 protected void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	    	setContentView(R.layout.page_2_userinfo);
	    	Intent intent = getIntent();
	    	Attion=intent.getAction();
	        this.android_id = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
	    	init_view();
	    	
	    	final SharedPreferences settings = getSharedPreferences(Setting_File, MODE_PRIVATE);    
	    	remoteImage=new LoadRemoteImage();
	    	// The "xx" default marks a missing username, i.e. no profile fetched yet on this
	    	// device.
	    	if(settings.getString("username", "xx").equals("xx"))
	    	{
	    		textShow.setText("数据获取中···");
	    		mR1.setEnabled(false);
	    		mUploading.setVisibility(View.VISIBLE);
	    		new Thread() {
					public void run() {
						try {
							// Profile lookup for this device, sent as a plain GET.
							String url = "http://bus.example:9090/Default.aspx?Attion=8&userid=" + android_id;
				            HttpGet httpRequest = new HttpGet(url);
							HttpClient httpclient = new DefaultHttpClient();
							HttpResponse httpResponse = httpclient.execute(httpRequest);
							if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								String strResult = EntityUtils.toString(httpResponse.getEntity());
								NearUserHandler UserInfo=parserXMl(strResult);
								// Only a reply with exactly one record is applied; otherwise
								// nothing is stored, though message 6 is still sent.
								if(UserInfo.getmNear().size()==1)
								{
									HashMap<String, Object> mp=UserInfo.getmNear().get(0);
									SharedPreferences settings = getSharedPreferences(Setting_File, MODE_PRIVATE);
									SharedPreferences.Editor edit = settings.edit();
									edit.putString("username", (String)mp.get("username"));
									// A missing or non-numeric sex throws here; the catch below
									// skips the commit, so none of this profile is saved.
									edit.putInt("sex", Integer.parseInt((String)mp.get("sex")));
									String picName=(String)mp.get("pic_name");
									if(picName!=null&&!picName.equals(""))
									{
									url = "http://bus.example:9090/smallimage/"+picName+".jpg";
						            httpRequest = new HttpGet(url);
						            httpResponse = httpclient.execute(httpRequest);
						            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						            	byte[] resource=EntityUtils.toByteArray(httpResponse.getEntity());
										String pt=getSDPath();
										File file=null;
										String filename="";
										FileOutputStream outStream=null;									
										if(pt != null) {
											 file=new File(pt+File.separator+"WuXiBus"+File.separator);
								        	  if(!file.exists())
								        	  {
								  	             file .mkdir();
								        	  } 
								        	  // The downloaded bytes are decoded and recompressed
								        	  // as JPEG at quality 80 before writing.
								        	  Bitmap bm = BitmapFactory.decodeByteArray(resource, 0, resource.length);
								        	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
								        	  filename=file.toString()+File.separator+picName+".jpg";
								        	  // picName comes from the server, so a name such as
								        	  // "../x" resolving outside the folder is not
								        	  // written.
								        	  if(isInsideFolder(file, new File(filename))) {
								        	  outStream = new FileOutputStream(filename);
								        	  try {
								        	  bm.compress(Bitmap.CompressFormat.JPEG, 80, baos);
								        	  outStream.write(baos.toByteArray());
								        	  } finally {
								        	  outStream.close();
								        	  }
								        	  Bitmap bmp=BitmapFactory.decodeFile(filename);
								        	  // insertImage copies the file into MediaStore and
								        	  // returns a content URI string, stored as "uri" so
								        	  // onStart can load it.
								        	  mUri=Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bmp, null, null));
								        	  
								        	  edit.putString("uri", mUri.toString());
								        	  }
										}
						            }
									}
									edit.commit();
								}
							}
						} catch (Exception e) {
							Log.e(TAG,e.getMessage());
						}					
					    // Sent even after an exception, so the progress panel is always hidden and
					    // the views refreshed.
					    mHandler.obtainMessage(6).sendToTarget();
						super.run();
					}
				}.start();
	    	}
	  
    }

     /**
      * Canonical paths resolve "." and ".." segments; adding the separator stops a sibling like
      * "/a/WuXiBusX/f.jpg" matching base "/a/WuXiBus".
      */
     private static boolean isInsideFolder(File base, File target) throws IOException {
    	 String basePath = base.getCanonicalPath();
    	 String targetPath = target.getCanonicalPath();
    	 return targetPath.startsWith(basePath + File.separator);
     }

     /**
      * External entities are disabled where the reader supports it; on any parse error the handler
      * is returned with whatever was read before the error.
      */
     private NearUserHandler parserXMl( String xmlStr) {
    	NearUserHandler nowbus=new NearUserHandler();
 		SAXParserFactory factory = SAXParserFactory.newInstance();
 		factory.setNamespaceAware(true);
 		SAXParser parser;
 		XMLReader xmlReader;
 		try {
 			parser = factory.newSAXParser();
 			xmlReader = parser.getXMLReader();
 			// 禁止解析外部实体
 			try {
 				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
 				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
 			} catch (SAXException e) {
 				e.printStackTrace();
 			}
 			xmlReader.setContentHandler(nowbus);
 			xmlReader.parse(new InputSource(new StringReader(xmlStr)));
 		} catch (SAXException e) {
 			e.printStackTrace();
 		} catch (ParserConfigurationException e) {
 			e.printStackTrace();
 		} catch (IOException e) {
 			e.printStackTrace();
 		}
 		return nowbus;
     }
     /**
      * Width and height are scaled independently to the exact size, so aspect ratio is not kept:
      * 176×184 to 88×92 scales by 0.5 both ways. Null input or any failure, including running out
      * of memory, returns null.
      */
     public static Bitmap convertBitmapPix(Bitmap bitmap,int newWidth, int newHeight) {
		            Bitmap scaled = null; 
		            if (bitmap != null) {
		            try{ 
		            try{ 
		                int width = bitmap.getWidth(); 
		                int height = bitmap.getHeight();   
		                float scaleWidth = ((float)newWidth) / width;   
		                float scaleHeight = ((float)newHeight) / height;   
		                Matrix matrix = new Matrix(); 
		                matrix.postScale(scaleWidth, scaleHeight);   
		                scaled = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);   
		            }catch (Exception e){ 
		              Log.e("convertBitmapPix",e.getMessage());  
		            }
		            }catch (Throwable e){
		              // 忽略缩放失败（含内存不足）
		            } 
		            }
		            return scaled;   
		    }
     /**
      * Each entry becomes a UTF-8 text part and an existing file a "file" part; a new client is
      * made and shut down per call. Network errors are thrown to the caller.
      */
     public static String uploadSubmit(String url, HashMap<String, String> param, File file) throws Exception{
	      HttpPost post = new HttpPost(url); 
	      HttpClient httpClient = new DefaultHttpClient(); 
	      MultipartEntity entity = new MultipartEntity(); 
	      if (param != null && !param.isEmpty()) { 
	          for (Map.Entry<String, String> entry : param.entrySet()) { 
	              entity.addPart(entry.getKey(), new StringBody(entry.getValue(), Charset.forName("UTF-8"))); 
	          } 
	      } 
	      if (file != null && file.exists()) { 
	          entity.addPart("file", new FileBody(file)); 
	      } 
	      post.setEntity(entity); 
	      HttpResponse response = httpClient.execute(post); 
	      int stateCode = response.getStatusLine().getStatusCode(); 
	      StringBuffer sb = new StringBuffer(); 
	      if (stateCode == HttpStatus.SC_OK) { 
	          HttpEntity result = response.getEntity(); 
	          if (result != null) { 
	              InputStream is = result.getContent(); 
	              BufferedReader br = new BufferedReader( 
	                      new InputStreamReader(is)); 
	              String tempLine; 
	              // readLine drops line breaks, so a multi-line body is returned joined without
	              // separators.
	              while ((tempLine = br.readLine()) != null) { 
	                  sb.append(tempLine); 
	              } 
	          } 
	      } 
	      
	      // Aborting releases the connection before the connection manager is shut down.
	      post.abort(); 
	      httpClient.getConnectionManager().shutdown();
	      return sb.toString(); 
    } 
}
