package com.zenrevan.mobileyes;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrevan.mobileyes.objects.Child;
import com.zenrevan.mobileyes.objects.Download;
import com.zenrevan.mobileyes.objects.MobilEyesCallSettings;
import com.zenrevan.mobileyes.objects.MobilEyesCallSettings.MobilEyesCmd;
import com.zenrevan.mobileyes.objects.MobilEyesSync;
import com.zenrevan.mobileyes.service.DownloaderService;
import com.zenrevan.mobileyes.utils.Content;
import com.zenrevan.mobileyes.utils.Infos;
import com.zenrevan.mobileyes.utils.Serializer;
import com.zenrevan.mobileyes.utils.Webtools;
import com.zenrevan.mobileyes.utils.Xmltools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobilEyesManager {

	private static SimpleDateFormat sdf = null;
	
	private static SimpleDateFormat getSdf(){
		if (sdf == null){
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);
			// par défaut, nous patchons le SimpleDateFormat avec l'heure zulu
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return sdf;
	}

	private static String url = "http://api-host.example/Api.ashx";

	private static final int maxSizeChunck = 1024*1024; 

	public static void setUrl(String url){
		MobilEyesManager.url = url;
	}

	private static Hashtable<String, String> initParams(){
		Hashtable<String, String> _params = new Hashtable<String, String>();
		_params.put("v", Infos.API_VERSION);
		_params.put("sdk", Infos.SDK_VERSION);
		return _params;
	}

	private static <T extends Content> String getDate(Context mContext, DBManager dbManager, long IdContentDef, MobilEyesCallSettings settings, Class<T> _class){
		String date = null;
		String filename = "/mobileyes" + IdContentDef + "_" + (settings != null?settings.getMD5(_class.getName()):_class.getName());
		if (dbManager != null)
			date = dbManager.getPreference(filename, "1970-01-01 00:00:01");
		else{
			if ( new File(mContext.getFilesDir() + filename).exists() )
				date = getSdf().format(new Date(new File(mContext.getFilesDir() + filename).lastModified()));
		}
		return date;
	}

	/**
	 * <p>
	 * updateContent
	 * </p>
	 * 
	 * <p>
	 * Establish connection to a MobilEyes Server and executes the update command
	 * </p>
	 * 
	 * 
	 * @param object
	 *            The object to update, already persisted on MobilEyes Web Service
	 * @param settings
	 *            Settings to specify how the web service must behave
	 * @return True if the object has been correctly updated on the MobilEyes Web
	 *         Service
	 * */
	public static <T extends Content> boolean updateContent(T object, MobilEyesCallSettings settings, String properties){
		if (settings == null)settings = new MobilEyesCallSettings();
		settings.cmd = MobilEyesCmd.update;
		
		return insertContent(object, null, settings, properties);
	}

	/**
	 * <p>
	 * insertContent
	 * </p>
	 * 
	 * <p>
	 * Establish connection to a MobilEyes Server and executes the insert command
	 * </p>
	 * 
	 * 
	 * @param object
	 *            The object to insert on MobilEyes Web Service
	 * @param settings
	 *            Settings to specify how the web service must behave
	 * @return True if the object has been correctly inserted on the MobilEyes Web
	 *         Service
	 * */
	public static <T extends Content> boolean insertContent(T object, T parent, MobilEyesCallSettings settings){
		if (settings == null)settings = new MobilEyesCallSettings();
		settings.cmd = MobilEyesCmd.insert;
		return insertContent(object, parent, settings, null);
	}

	@SuppressWarnings("unused")
	public static <T extends Content> boolean insertContent(T object, T parent, MobilEyesCallSettings settings, String properties){
		long id = 0;

		try {
			String data =  Serializer.toJSONString(object, properties);

			Hashtable<String, String> p = initParams();
			p.put("cmd", "insert");

			@SuppressWarnings("unchecked")
			Class<T> _class = (Class<T>) object.getClass();

			if (settings != null && settings.cmd == MobilEyesCmd.update){
				p.put("cmd", "update");
				id = _class.getDeclaredField("id").getLong(object);
				p.put("idct", "" + id);
			}

			long IdClientApp =_class.getDeclaredField("IdClientApp").getLong(null);
			long IdContentDef =_class.getDeclaredField("IdContentDef").getLong(null);

			p.put("idcl", "" + IdClientApp);
			p.put("idcd", "" + IdContentDef);
			p.put("idpd", "" + 0);
			p.put("idpt", "" + 0);

			if (parent!=null){
				long idpd = parent.getClass().getDeclaredField("IdContentDef").getLong(null);
				long idpt = parent.getClass().getDeclaredField("id").getLong(parent);

				p.put("idpd", idpd + "");
				p.put("idpt", idpt + "");
			}

			String rtn = Webtools.post(url, p, data);

			if (settings != null && settings.cmd == MobilEyesCmd.update){
				if (!rtn.equals("")){
					Log.e("updateContent", rtn);
					return false;
				}
			}else{
				if (rtn.startsWith("Exception") || rtn.equals("")){
					Log.e("insertContent", rtn);
					return false;
				}else{
					try{
						JSONObject jResponse = new JSONObject( rtn );
						Field idField = _class.getDeclaredField("id");
						id = jResponse.getLong("id");
						idField.setLong(object, id);
					}catch (JSONException e) {
						e.printStackTrace();
						return false;
					}
				}
			}

			if (settings != null && settings.childs){
				List<Child> child_fields = getChildsInfos(_class);

				for (Child child: child_fields) {
					List<T> childs = (List<T>) child.field.get(object);
					for (T o : childs) {
						insertContent(o, object, settings, properties);

						if (settings==null || settings.cmd == MobilEyesCmd.insert){
							Field f =  o.getClass().getDeclaredField("id_" +_class.getSimpleName() +"_" + child.field.getName());
							f.setLong(o, id);
						}
					}
				}
			}

			return true;

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * <p>
	 * uploadFile
	 * </p>
	 * 
	 * <p>
	 * Establish connection to a MobilEyes Server and uploads a file, chunk by
	 * chunk, for a property of the object
	 * </p>
	 * 
	 * 
	 * @param filePath
	 *            The file's path, on phone
	 * @param object
	 *            The object to update on MobilEyes Web Service
	 * @param listener
	 *            Listener notified of the upload steps and progress
	 * @return True if the file has been correctly uploaded on the MobilEyes Web
	 *         Service
	 * */
	public static <T extends Content> boolean uploadFile(String filePath, T object, String propertyName, UploadListener listener) throws IOException{
		try {
			File file = new File(filePath);

			if ( !file.exists() )
				throw new IOException("File " + filePath + " doesn't exist");

			Hashtable<String, String> params = initParams();
			params.put("cmd", "upload");

			long IdClientApp =object.getClass().getDeclaredField("IdClientApp").getLong(object);
			long IdContentDef = object.getClass().getDeclaredField("IdContentDef").getLong(object);

			params.put("idcl", IdClientApp + "");
			params.put("idcd", IdContentDef + "");
			params.put("idct", object.getClass().getDeclaredField("id").getLong(object) + "");
			params.put("fname", file.getName());
			params.put("prop", propertyName);

			if (listener != null) listener.onUploadTokenRequested(); 

			String key = Webtools.Download(url, params);			

			if (key.startsWith("Exception")){
				Log.e("uploadFile", key);
				if (listener != null) listener.onUploadError(new Exception(key)); 
				return false;
				
			}
			
			if (listener != null) 
				listener.onUploadTokenEstablished(); 

			params = initParams();
			params.put("cmd", "upload");
			params.put("key", key);

			long longlength = file.length();
			int length = (int) longlength;

			if (length != longlength)
				throw new IOException("File size >= 2 GB");
			int nb_chunk = (int) Math.ceil(length / (float) maxSizeChunck);

			RandomAccessFile f = new RandomAccessFile(file, "r");
			try{
				byte[] data = new byte[Math.min(maxSizeChunck, length)];
	
				for (int i = 0; i < nb_chunk; i++) {
	
					params.put("idchk", (i+1) + "");
					params.put("totchk", nb_chunk + "");
	
					int read = f.read(data, 0, data.length);
	
					String rtn = "";
					try{
						// send the chunk to the server
						rtn = Webtools.post(url, 
								params, 
								Arrays.copyOf(data, read), 
								new Webtools.ProgressListener() {
	
									@Override
									public void onProgress(int progress) {
										if (listener != null) listener.onUploadProgress(progress); 
									}
								},
								(i*100/nb_chunk),
								(((i+1)*100/nb_chunk)-1));
					}catch(Exception e){
						e.printStackTrace();
						Log.e("uploadFile", rtn);
						if (listener != null) listener.onUploadError(e); 
						return false;
					}
	
					if (rtn.startsWith("Exception")){
						Log.e("uploadFile", rtn);
						if (listener != null) listener.onUploadError(new Exception(rtn)); 
						return false;
						
					}
					if (listener != null) listener.onUploadProgress((i+1)*100/nb_chunk); 
	
				}
			}finally{
				f.close();
			}
			
			if (listener != null) 
				listener.onUploadFinished();

			return true;

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * <p>
	 * downloadDetail
	 * </p>
	 * 
	 * <p>
	 * Establish connection to a MobilEyes Server and executes a detail request
	 * </p>
	 * 
	 * 
	 * @param settings
	 *            Settings to specify how the web service must behave
	 * @param _class
	 *            the object type to get.
	 * @return an object corresponding on the JSON data receive in answer from
	 *         the MobilEyes Web Service
	 * @throws Exception
	 * */

	public static <T extends Content> T downloadDetail(DBManager dbManager, MobilEyesCallSettings settings, Class<T> _class) throws Exception {
		return downloadDetail(null, dbManager, settings, _class);
	}

	public static <T extends Content> T downloadDetail(Context mContext, MobilEyesCallSettings settings, Class<T> _class) throws Exception {
		return downloadDetail(mContext, null, settings, _class);
	}

	private static <T extends Content> T downloadDetail(Context mContext, DBManager dbManager, MobilEyesCallSettings settings, Class<T> _class) throws Exception {

		T object = null;

		try {
			long IdClientApp = _class.getDeclaredField("IdClientApp").getLong(null);
			long IdContentDef = _class.getDeclaredField("IdContentDef").getLong(null);

			if (settings != null)settings.cmd = MobilEyesCmd.detail;

			Hashtable<String, String> p = initParams();

			p.put("idcl", IdClientApp + "");
			p.put("idcd", IdContentDef + "");
			p.put("cmd", "detail");
			p.put("idct", settings.idDetail + "");

			String date = getDate(mContext, dbManager, IdContentDef, settings, _class);
			if (date != null) p.put("date", date);

			if (settings != null && settings.childs){
				List<Child> child_fields = getChildsInfos(_class);

				String childs = "";
				for(int i =0; i < child_fields.size(); i++){
					Child child = child_fields.get(i); 
					childs += child.id;
					if ( i < child_fields.size()-1 ) childs += ",";
					p.put("childs", childs);
				}
			}

			String s = Webtools.Download(url, p);

			if (s.startsWith("Exception"))
				throw new Exception(s);

			Constructor<T> constructor = _class.getConstructor(new Class[] { JSONObject.class });

			try {
				JSONObject jObject = new JSONObject(s);

				object = constructor.newInstance(jObject);

				if (settings != null){
					if ( jObject.has("status") )
						settings.setStatus(jObject.getString("status"));

					if (jObject.has("date"))
						settings.setDate(jObject.getString("date"));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}


		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		return object;
	}

	/**
	 * <p>
	 * downloadList
	 * </p>
	 * 
	 * <p>
	 * Establish connection to a MobilEyes Server and executes a list request
	 * </p>
	 * 
	 * 
	 * @param settings
	 *            Settings to specify how the web service must behave
	 * @param _class
	 *            the list type to get.
	 * @return a list of objects corresponding on the JSON data receive in answer
	 *         from the MobilEyes Web Service
	 * @throws Exception
	 */

	public static <T extends Content> List<T> downloadList(DBManager dbManager, MobilEyesCallSettings settings, Class<T> _class) throws Exception {
		return downloadList(null, dbManager, settings, _class);
	}

	public static <T extends Content> List<T> downloadList(Context mContext, MobilEyesCallSettings settings, Class<T> _class) throws Exception {
		return downloadList(mContext, null, settings, _class);
	}

	private static <T extends Content> List<T> downloadList(Context mContext, DBManager dbManager, MobilEyesCallSettings settings, Class<T> _class) throws Exception {

		List<T> r = null;

		try {
			long IdClientApp = _class.getDeclaredField("IdClientApp").getLong(null);
			long IdContentDef = _class.getDeclaredField("IdContentDef").getLong(null);

			Hashtable<String, String> p = initParams();
			p.put("idcl", IdClientApp + "");
			p.put("idcd", IdContentDef + "");

			p.put("cmd", "list");

			if (settings != null && settings.attributs != null) 
				p.put("att", settings.attributs);

			String date = getDate(mContext, dbManager, IdContentDef, settings, _class);
			if (date != null) p.put("date", date);

			if (settings != null && settings.filters != null) 
				p.put("filter", settings.filters + "");

			if (settings != null && settings.order != null) 
				p.put("order", settings.order + "");

			if (settings != null && settings.pageItemsPer != 0) {
				p.put("page", settings.pageNumber + "");
				p.put("cppage", settings.pageItemsPer + "");
			}

			if (settings != null && settings.childs){
				List<Child> child_fields = getChildsInfos(_class);

				String childs = "";
				for(int i =0; i < child_fields.size(); i++){
					Child child = child_fields.get(i); 
					childs += child.id;
					if ( i < child_fields.size()-1 ) childs += ",";
					p.put("childs", childs);
				}
			}

			String s = Webtools.Download(url, p);

			if (s.startsWith("Exception"))
				throw new Exception(s);

			JSONObject jObject = new JSONObject(s);
			Method method = _class.getMethod("ParseJSON", new Class[] { JSONObject.class });
			r = (List<T>) method.invoke(null, jObject);

			if (settings != null){
				if ( jObject.has("status") )
					settings.setStatus(jObject.getString("status"));

				if (jObject.has("date"))
					settings.setDate(jObject.getString("date"));
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return r;
	}

	/**
	 * <p>
	 * downloadSync
	 * </p>
	 * 
	 * <p>
	 * Establish connection to a MobilEyes Server and executes a sync request
	 * </p>
	 * 
	 * 
	 * @param settings
	 *            Settings to specify how the web service must behave
	 * @param dbManager
	 *            The dbManager used on the application
	 * @param _class
	 *            the list type to get.
	 * @return the inserted, updated and deleted contents received in answer
	 *         from the MobilEyes Web Service
	 * @throws Exception
	 */

	public static <T extends Content> MobilEyesSync<T> downloadSync(DBManager dbManager, MobilEyesCallSettings settings, Class<T> _class) throws Exception {
		return downloadSync(null, dbManager, settings, _class);
	}

	public static <T extends Content> MobilEyesSync<T> downloadSync(Context mContext, MobilEyesCallSettings settings, Class<T> _class) throws Exception {
		return downloadSync(mContext, null, settings, _class);
	}

	private static <T extends Content> MobilEyesSync<T> downloadSync(Context mContext, DBManager dbManager, MobilEyesCallSettings settings, Class<T> _class) throws Exception {

		MobilEyesSync<T> mobilEyesSync = null;

		try {

			mobilEyesSync = new MobilEyesSync<T>();

			long IdClientApp =_class.getDeclaredField("IdClientApp").getLong(null);
			long IdContentDef =_class.getDeclaredField("IdContentDef").getLong(null);

			Hashtable<String, String> p = initParams();
			p.put("idcl", IdClientApp + "");
			p.put("idcd", IdContentDef + "");

			if (settings != null && settings.filters != null) 
				p.put("filter", settings.filters + "");

			if (settings != null && settings.order != null) 
				p.put("order", settings.order + "");

			p.put("cmd", "sync");

			String date = getDate(mContext, dbManager, IdContentDef, settings, _class);

			if (date != null) 
				p.put("date", date);
			else
				p.put("date", "1970-01-01 00:00:01");

			if (settings != null && settings.childs){
				List<Child> child_fields = getChildsInfos(_class);

				String childs = "";
				for(int i =0; i < child_fields.size(); i++){
					Child child = child_fields.get(i); 
					childs += child.id;
					if ( i < child_fields.size()-1 ) childs += ",";
					p.put("childs", childs);
				}
			}

			String s = Webtools.Download(url, p);

			if (s.startsWith("Exception"))
				throw new Exception(s);

			Method method = _class.getMethod("ParseJSON", new Class[] { JSONObject.class, String.class });

			try {
				JSONObject jObject = new JSONObject(s);

				if (jObject.has("insert"))
					mobilEyesSync.insert = (List<T>) method.invoke(null, jObject, "insert");

				if (jObject.has("update"))
					mobilEyesSync.update = (List<T>) method.invoke(null, jObject, "update");

				if (jObject.has("delete")){
					JSONArray deletes = jObject.getJSONArray("delete");

					List<Long> ids = new ArrayList<Long>();
					for(int i=0; i < deletes.length() ; i++)
						ids.add(deletes.getLong(i));

					mobilEyesSync.delete = ids;
				}

				mobilEyesSync.date = jObject.getString("date");

				if (settings != null){
					if ( jObject.has("status") )
						settings.setStatus(jObject.getString("status"));

					if (jObject.has("date"))
						settings.setDate(jObject.getString("date"));
				}					

				return mobilEyesSync;

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * <p>
	 * getList
	 * </p>
	 * 
	 * <p>
	 * Reads a list previously saved on phone
	 * </p>
	 * 
	 * 
	 * @param settings
	 *            Settings to specify how the web service must behave
	 * @param _class
	 *            the list type to get.
	 * @return the list of objects saved on phone
	 */

	public static <T extends Content> List<T> getList(Context mContext, MobilEyesCallSettings settings, Class<T> _class){
		List<T> object = null;

		try {
			long IdContentDef = _class.getDeclaredField("IdContentDef").getLong(null);

			String filename = "/mobileyes" + IdContentDef + "_" +  (settings != null?settings.getMD5(_class.getName()):_class.getName());
			object = Serializer.readContents(mContext.getFilesDir() + filename);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return object;
	}

	/**
	 * <p>
	 * getList
	 * </p>
	 * 
	 * <p>
	 * Reads a list previously saved in the SQL Database
	 * </p>
	 * 
	 * 
	 * @param settings
	 *            Settings to specify how the web service must behave
	 * @param _class
	 *            the list type to get.
	 * @return the list of objects saved in the database
	 */

	public static <T extends Content> List<T> getList(DBManager dBMgr, MobilEyesCallSettings settings, Class<T> _class){
		List<T> r = null;

		try {

			String order = null;
			if (settings != null) order = settings.order;

			String filter = null;
			if (settings != null) filter = settings.filters;

			if (settings != null && settings.pageItemsPer != 0) {
				if (order == null) order = "1";
				order += " limit " + settings.pageItemsPer  + " offset " + (settings.pageItemsPer * Math.max(0, settings.pageNumber - 1)); 
			}

			r = dBMgr.selectContents(	filter,
					null,
					order,
					_class);

			if (settings != null && settings.childs){
				List<Child> child_fields = getChildsInfos(_class);

				for (T o : r) {
					for (Child child: child_fields) {
						long id = _class.getDeclaredField("id").getLong(o);

						List<?> childs = dBMgr.selectContents("id_" +_class.getSimpleName().toLowerCase() +"_" + child.field.getName() + " = ?", 
								new String[]{id + ""}, 
								null, 
								child._class);

						child.field.set(o, childs);
					}
				}
			}				

			return r;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * <p>
	 * getDetail
	 * </p>
	 * 
	 * <p>
	 * Reads an object previously saved on phone
	 * </p>
	 * 
	 * 
	 * @param settings
	 *            Settings to specify how the web service must behave
	 * @param _class
	 *            the object type to get.
	 * @return the object saved on phone
	 */

	@SuppressWarnings("unchecked")
	public static <T extends Content> T getDetail(Context mContext, MobilEyesCallSettings settings, Class<T> _class){

		T object = null;

		try {
			long IdContentDef = _class.getDeclaredField("IdContentDef").getLong(null);

			if (settings != null)settings.cmd = MobilEyesCmd.detail;
			String filename = "/mobileyes" + IdContentDef + "_" +  (settings != null?settings.getMD5(_class.getName()):_class.getName());
			object = (T) Serializer.readContent(mContext.getFilesDir() + filename);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return object;
	}

	/**
	 * <p>
	 * getDetail
	 * </p>
	 * 
	 * <p>
	 * Reads an object previously saved in the SQL Database
	 * </p>
	 * 
	 * 
	 * @param settings
	 *            Settings to specify how the web service must behave
	 * @param _class
	 *            the object type to get.
	 * @return the object saved in the database
	 */

	public static <T extends Content> T getDetail(DBManager dBMgr, MobilEyesCallSettings settings, Class<T> _class){

		try {
			T object = dBMgr.selectContent(	"id = ?", 
					new String[]{settings.idDetail + ""}, 
					null, 
					_class);

			if (settings != null && settings.childs){
				List<Child> child_fields = getChildsInfos(_class);

				for (Child child: child_fields) {
					long id = _class.getDeclaredField("id").getLong(object);

					List<?> childs = dBMgr.selectContents("id_" +_class.getSimpleName().toLowerCase() +"_" + child.field.getName() + " = ?", 
							new String[]{id + ""}, 
							null, 
							child._class);
					child.field.set(object, childs);
				}
			}

			return object;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * <p>
	 * deleteList
	 * </p>
	 * 
	 * <p>
	 * locally remove content from phone
	 * </p>
	 * 
	 * @param settings
	 *            Settings to specify how the web service must behave
	 * */
	public static <T extends Content> boolean deleteList(Context mContext, MobilEyesCallSettings settings, Class<T> _class){

		try {
			long IdContentDef = _class.getDeclaredField("IdContentDef").getLong(null);

			String filename = "/mobileyes" + IdContentDef + "_" +  (settings != null?settings.getMD5(_class.getName()):_class.getName());

			new File(mContext.getFilesDir() + "/" + filename).delete();

			return !new File(mContext.getFilesDir() + "/" + filename).exists();

		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * <p>
	 * deleteList
	 * </p>
	 * 
	 * <p>
	 * locally remove content from phone
	 * </p>
	 * 
	 * @param settings
	 *            Settings to specify how the web service must behave
	 * @param dbManager
	 *            The dbManager used on the application
	 * */
	@SuppressWarnings("unchecked")
	public static <T extends Content> boolean deleteList(DBManager dbManager, MobilEyesCallSettings settings, Class<T> _class){

		try {

			if (dbManager != null){
				dbManager.deleteContents("", null, _class);

				List<Child> child_fields = getChildsInfos(_class);

				for (Child child: child_fields) {
					try{
						dbManager.deleteContents("", null, child._class);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (settings != null && settings.getDate() != null){
					long IdContentDef = _class.getDeclaredField("IdContentDef").getLong(null);

					String filename = "/mobileyes" + IdContentDef + "_" +  (settings != null?settings.getMD5(_class.getName()):_class.getName());

					dbManager.setPreference(filename, null);
				}

				return true;			
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * <p>
	 * saveList
	 * </p>
	 * 
	 * <p>
	 * locally saves content on phone
	 * </p>
	 * 
	 * @param settings
	 *            Settings to specify how the web service must behave
	 * @param contents
	 *            The objects to save on phone
	 * @return True if the list was not empty
	 * */
	@SuppressWarnings("unchecked")
	public static <T extends Content> boolean saveList(Context mContext, MobilEyesCallSettings settings, List<T> contents){
		try {

			if (contents.size() > 0){
				Class<? extends Content> _class = contents.get(0).getClass();
				long IdContentDef = _class.getDeclaredField("IdContentDef").getLong(null);

				String filename = "/mobileyes" + IdContentDef + "_" +  (settings != null?settings.getMD5(_class.getName()):_class.getName());

				if (settings==null || settings.getStatus() == null || !settings.getStatus().equals("ok")){
					Serializer.writeContents(contents, mContext.getFilesDir() + "/" +filename);

					if (settings != null && settings.getDate() != null){
						try {
							new File(mContext.getFilesDir() + "/" + filename).setLastModified(getSdf().parse((settings.getDate())).getTime());
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}				

				return true;			
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * <p>
	 * saveList
	 * </p>
	 * 
	 * <p>
	 * locally saves content on phone using the SQL Database
	 * </p>
	 * 
	 * @param settings
	 *            Settings to specify how the web service must behave
	 * @param dbManager
	 *            The dbManager used on the application
	 * @return True if a dbManager was given
	 * */
	@SuppressWarnings("unchecked")
	public static <T extends Content> boolean saveList(DBManager dbManager, MobilEyesCallSettings settings, List<T> contents){
		try {

			if (dbManager != null){
				if (contents != null && contents.size() > 0){
					dbManager.insertContents(contents);

					List<Child> child_fields = getChildsInfos(contents.get(0).getClass());

					for (T o : contents) {
						for (Child child: child_fields) {
							List<T> childs = (List<T>) child.field.get(o);
							dbManager.insertContents(childs);
						}
					}

					if ( settings != null && settings.getDate() != null){
						Class<? extends Content> _class = contents.get(0).getClass();
						long IdContentDef = _class.getDeclaredField("IdContentDef").getLong(null);

						String filename = "/mobileyes" + IdContentDef + "_" +  (settings != null?settings.getMD5(_class.getName()):_class.getName());

						dbManager.setPreference(filename, settings.getDate());
					}

				}

				return true;
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * <p>
	 * saveSync
	 * </p>
	 * 
	 * <p>
	 * Applies the inserted, updated and deleted contents of a sync request to
	 * the locally saved content
	 * </p>
	 * 
	 * 
	 * @param settings
	 *            Settings to specify how the web service must behave
	 * @param dbManager
	 *            The dbManager used on the application
	 * @return a list of objects for further usage on application
	 * */

	public static <T extends Content> List<T> saveSync(Context mContext, MobilEyesCallSettings settings, Class<T> _class, MobilEyesSync<T> mobilEyesSync) {
		return saveSync(mContext, null, settings, _class, mobilEyesSync);
	}

	public static <T extends Content> List<T> saveSync(DBManager dbManager, MobilEyesCallSettings settings, Class<T> _class, MobilEyesSync<T> mobilEyesSync) {
		return saveSync(null, dbManager, settings, _class, mobilEyesSync);
	}

	private static <T extends Content> List<T> saveSync(Context mContext, DBManager dbManager, MobilEyesCallSettings settings, Class<T> _class, MobilEyesSync<T> mobilEyesSync) {

		List<Child> child_fields = null;
		List<T> allContents = null;
		try {
			long IdContentDef = _class.getDeclaredField("IdContentDef").getLong(null);

			String filename = "/mobileyes" + IdContentDef + "_" +  (settings != null?settings.getMD5(_class.getName()):_class.getName());

			if (settings != null && settings.childs)
				child_fields = getChildsInfos(_class);

			// GET ALL
			allContents = dbManager != null ? getList(dbManager, settings, _class) : getList(mContext, settings, _class);

			if (mobilEyesSync != null){
				if (mobilEyesSync.insert != null){ // INSERT

					if (dbManager != null){
						dbManager.insertContents(mobilEyesSync.insert);

						if (settings != null && settings.childs){
							for (T o : mobilEyesSync.insert) {
								for (Child child: child_fields) {
									List<T> childs = (List<T>) child.field.get(o);
									dbManager.insertContents(childs);
								}
							}
						}
					}

					allContents.addAll(mobilEyesSync.insert);
				}

				if (mobilEyesSync.update != null){ // UPDATE
					if (dbManager != null){
						dbManager.updateContents(mobilEyesSync.update);
						if (settings != null && settings.childs){
							for (T o : mobilEyesSync.update) {
								for (Child child: child_fields) {
									List<T> childs = (List<T>) child.field.get(o);
									dbManager.updateContents(childs);
								}
							}
						}
					}

					//UPDATE IN getAll
					List<Long> ids = new ArrayList<Long>();
					for(T o :	mobilEyesSync.update) ids.add(_class.getDeclaredField("id").getLong(o));

					List<T> toBeDeleted = new ArrayList<T>();
					for(T o :	allContents) if (ids.contains(_class.getDeclaredField("id").getLong(o))) toBeDeleted.add(o);
					allContents.removeAll(toBeDeleted);
					allContents.addAll(mobilEyesSync.update);
				}

				if (mobilEyesSync.delete != null){ // DELETE
					if (dbManager != null){
						dbManager.deleteContents("id in (" + TextUtils.join(",", mobilEyesSync.delete) + ")", null, _class);
						if (settings != null && settings.childs){
							for (T o : allContents) if (mobilEyesSync.delete.contains(_class.getDeclaredField("id").getLong(o))) {
								for (Child child: child_fields) {
									List<T> childs = (List<T>) child.field.get(o);
									if (childs.size() > 0){
										List<Long> ids = new ArrayList<Long>();
										for(T _child : childs) ids.add(child._class.getDeclaredField("id").getLong(_child));
										dbManager.deleteContents("id in (" + TextUtils.join(",", ids) + ")", null, childs.get(0).getClass());										
									}
								}
							}
						}
					}

					//DELETE ASKED IN getAll
					List<T> toBeDeleted = new ArrayList<T>();
					for(T o :	allContents) if (mobilEyesSync.delete.contains(_class.getDeclaredField("id").getLong(o))) toBeDeleted.add(o);
					allContents.removeAll(toBeDeleted);
				}

				if (dbManager != null){
					dbManager.setPreference(filename, mobilEyesSync.date);
				}else{ // SAVE ALL
					try {
						Serializer.writeContents(allContents, mContext.getFilesDir() + filename);
						new File(mContext.getFilesDir() + filename).setLastModified( getSdf().parse(mobilEyesSync.date).getTime() );
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return allContents;
	}

	/**
	 * <p>
	 * saveDetail
	 * </p>
	 * 
	 * <p>
	 * locally saves an object on phone
	 * </p>
	 * 
	 * @param settings
	 *            Settings to specify how the web service must behave
	 * @param content
	 *            The object to save on phone
	 * @return True if the object has been saved
	 * */
	@SuppressWarnings("unchecked")
	public static <T extends Content> boolean saveDetail(Context mContext, MobilEyesCallSettings settings, T content){
		try {
			long IdContentDef = content.getClass().getDeclaredField("IdContentDef").getLong(null);

			String filename = "/mobileyes" + IdContentDef + "_" +  (settings != null?settings.getMD5(content.getClass().getName()):content.getClass().getName());
			Serializer.writeContent(content, mContext.getFilesDir() + "/" + filename);

			if (settings != null && settings.getDate() != null){
				try {
					new File(mContext.getFilesDir() + "/" + filename).setLastModified(getSdf().parse(settings.getDate()).getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			return true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * <p>
	 * saveDetail
	 * </p>
	 * 
	 * <p>
	 * locally saves an object on phone using the SQL Database
	 * </p>
	 * 
	 * @param settings
	 *            Settings to specify how the web service must behave
	 * @param content
	 *            The object to save on phone
	 * @param dbManager
	 *            The dbManager used on the application, to which the object must
	 *            be added
	 * @return True if a dbManager was given
	 * */
	@SuppressWarnings("unchecked")
	public static <T extends Content> boolean saveDetail(DBManager dbManager, MobilEyesCallSettings settings, T content){
		try {

			if (dbManager != null){
				if (content != null){
					dbManager.insertContent(content);

					List<Child> child_fields = getChildsInfos(content.getClass());

					for (Child child: child_fields) {
						List<T> childs = (List<T>) child.field.get(content);
						dbManager.insertContents(childs);
					}

					if (settings != null && settings.getDate() != null){
						Class<? extends Content> _class = content.getClass();
						long IdContentDef = _class.getDeclaredField("IdContentDef").getLong(null);

						String filename = "/mobileyes" + IdContentDef + "_" +  (settings != null?settings.getMD5(_class.getName()):_class.getName());

						dbManager.setPreference(filename, settings.getDate());
					}

				}

				return true;
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * <p>
	 * applyCacheDetail
	 * </p>
	 * 
	 * <p>
	 * This function reads an object from a JSON asset file and saves it on phone
	 * </p>
	 * 
	 * @param settings
	 *            Settings to specify how the web service must behave
	 * @param _class
	 *            the object type to get.
	 * @return True if the object has been saved
	 * */

	public static <T extends Content> boolean applyCacheDetail(String assetFile, DBManager dbManager, MobilEyesCallSettings settings, Class<T> _class, Context mContext){
		return applyCacheDetail(assetFile, mContext, dbManager, settings, _class);
	}

	public static <T extends Content> boolean applyCacheDetail(String assetFile, Context mContext, MobilEyesCallSettings settings, Class<T> _class){
		return applyCacheDetail(assetFile, mContext, null, settings, _class);
	}

	private static <T extends Content> boolean applyCacheDetail(String assetFile, Context mContext, DBManager dbManager, MobilEyesCallSettings settings, Class<T> _class){

		boolean r = false;

		try {
			JSONObject jObject = new JSONObject(Xmltools.ReadFile(assetFile, mContext));
			Constructor<T> constructor = _class.getConstructor(new Class[] { JSONObject.class });

			T content = constructor.newInstance(jObject);

			if (settings != null){
				if ( jObject.has("status") )
					settings.setStatus(jObject.getString("status"));

				if (jObject.has("date"))
					settings.setDate(jObject.getString("date"));
			}					

			r = dbManager==null?saveDetail(mContext, settings, content):saveDetail(dbManager, settings, content);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}

		return r;
	}

	/**
	 * <p>
	 * applyCacheList
	 * </p>
	 * 
	 * <p>
	 * This function reads a list from a JSON asset file and saves it on phone
	 * </p>
	 * 
	 * @param settings
	 *            Settings to specify how the web service must behave
	 * @param _class
	 *            the object type to get.
	 * @return True if the list has been saved
	 * */

	public static <T extends Content> boolean applyCacheList(String assetFile, DBManager dbManager, MobilEyesCallSettings settings, Class<T> _class, Context mContext){
		return applyCacheList(assetFile, mContext, dbManager, settings, _class);
	}

	public static <T extends Content> boolean applyCacheList(String assetFile, Context mContext, MobilEyesCallSettings settings, Class<T> _class){
		return applyCacheList(assetFile, mContext, null, settings, _class);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Content> boolean applyCacheList(String assetFile, Context mContext, DBManager dbManager, MobilEyesCallSettings settings, Class<T> _class){

		boolean r = false; 

		try {
			JSONObject jObject = new JSONObject(Xmltools.ReadFile(assetFile, mContext));
			Method method = _class.getMethod("ParseJSON", new Class[] { JSONObject.class });
			List<T> contents = (List<T>) method.invoke(null, jObject);

			if (settings != null){
				if ( jObject.has("status") )
					settings.setStatus(jObject.getString("status"));

				if (jObject.has("date"))
					settings.setDate(jObject.getString("date"));
			}					

			r = dbManager == null?saveList(mContext, settings, contents):saveList(dbManager, settings, contents);

		} catch (JSONException e) {
			e.printStackTrace();

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return r;
	}

	public static <T extends Content> void downloadContents(Context mContext, MobilEyesCallSettings settings, Class<T> _class, String properties, DownloaderService.DownloadListener listener, String path){
		try {
			long IdContentDef = _class.getDeclaredField("IdContentDef").getLong(null);

			String filename = "/mobileyes" + IdContentDef + "_" +  (settings != null?settings.getMD5(_class.getName()):_class.getName());
			List<T> contents = Serializer.readContents(mContext.getFilesDir() + filename);

			List<Download> downloads = new ArrayList<Download>();

			String[] _properties = properties.split(",");

			for (T item : contents) {

				for (String s : _properties) {
					String url = (String)_class.getDeclaredField(s).get(item);
					long id = _class.getDeclaredField("id").getLong(item);
					Download d = new Download(url, id + s, path);
					d.setTag(id);
					downloads.add(d); 
				}
			}

			DownloaderService.addAll(downloads, listener);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

	public static <T extends Content> void downloadContents(DBManager dBMgr, MobilEyesCallSettings settings, Class<T> _class, String properties, DownloaderService.DownloadListener listener, String path){

		try {

			String order = null;
			if (settings != null) order = settings.order;

			String filter = null;
			if (settings != null) filter = settings.filters;

			if (settings != null && settings.pageItemsPer != 0) {
				if (order == null) order = "1";
				order += " limit " + settings.pageItemsPer  + " offset " + (settings.pageItemsPer * Math.max(0, settings.pageNumber - 1)); 
			}

			List<T> contents = dBMgr.selectContents(	filter,
					null,
					order,
					_class);

			List<Download> downloads = new ArrayList<Download>();
			String[] _properties = properties.split(",");

			for (T item : contents) {

				for (String s : _properties) {
					String url = (String)_class.getDeclaredField(s).get(item);
					long id = _class.getDeclaredField("id").getLong(item);
					Download d = new Download(url, id + s, path);
					d.setTag(id);
					downloads.add(d); 
				}
			}

			DownloaderService.addAll(downloads, listener);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

	}

	private static <T extends Content> List<Child> getChildsInfos(Class<T> _class) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException{

		List<Child> child_fields = new ArrayList<Child>();
		for (Field field : _class.getFields()){
			if ( field.getType().isAssignableFrom(List.class)){

				Type type = field.getGenericType();

				if (type instanceof ParameterizedType) {
					ParameterizedType pt = (ParameterizedType) type;

					for (Type t : pt.getActualTypeArguments()) {
						if ( (t instanceof Class) && Content.class.isAssignableFrom((Class<?>)t)){
							Child child = new Child();
							child._class = (Class<?>)t;
							child.id = child._class.getDeclaredField("IdContentDef").getLong(null);
							child.field = field;
							child_fields.add(child);
						}
					}
				}
			}
		}

		return child_fields;
	}

	public interface UploadListener {
		public void onUploadTokenRequested();

		public void onUploadTokenEstablished();

		public void onUploadProgress(int progress);

		public void onUploadError(Exception error);

		public void onUploadFinished();
	}
}
