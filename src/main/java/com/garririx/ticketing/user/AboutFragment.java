/*
 * Runs the about screen, whose three rows start an update check, open the feature intro, or show
 * the company page. Tapping the update row runs ApkUpdateTask, which reads the local and server
 * versions on a background thread and asks the user to update when the server's versionCode is
 * higher. Accepting creates pd and starts ApkUtils.downFile, which reports progress, completion or
 * failure to handler as messages. On completion the handler passes the downloaded file path to
 * ApkUtils.installApp. The two Version fields are shared: the task writes them, and onPostExecute
 * and notifyUpdateApk read them, so the dialog needs the check to finish first.
 */
package com.garririx.ticketing.user;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garririx.ticketing.AppIntroActivity;
import com.garririx.ticketing.R;
import com.garririx.ticketing.common.BaseFragment;
import com.garririx.ticketing.common.utils.ApkUtils;
import com.garririx.ticketing.common.utils.Constants;
import com.garririx.ticketing.common.utils.UIUtils;

import java.io.File;

public class AboutFragment extends BaseFragment {

	private TextView mTvLatestVersion;
	
	/**
	 * Written by ApkUpdateTask.doInBackground; onPostExecute treats a null in either one as a
	 * failed server check.
	 */
	private ApkUtils.Version serverVersion;
	private ApkUtils.Version localVersion;
	
	/**
	 * Set in the update dialog's positive button before downFile is called, so the handler's
	 * messages find it already built.
	 */
	private ProgressDialog pd = null;
	
	/**
	 * A Handler built without a Looper argument binds to the creating thread's looper, so the
	 * download messages are handled on that thread, where pd and toasts can be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			// download progress
			case ApkUtils.HANDLER_MSG_PD_UPDATE:
				// arg1 carries the current progress value for the horizontal bar.
				pd.setProgress(msg.arg1);
				break;

			// download finished
			case ApkUtils.HANDLER_MSG_DOWNLOAD_COMPLETE:
				// The dialog is cancelled before the installer starts, so it does not stay on
				// screen behind it.
				pd.cancel();
				
				// msg.obj holds the downloaded file's path as a String.
				ApkUtils.installApp(getActivity(), (String) msg.obj);
				break;

			// download failed
			case ApkUtils.HANDLER_MSG_DOWNLOAD_FAILED:
				pd.cancel();
				UIUtils.showToast(getActivity(), R.string.failed_download_apk);
				break;
				
			default:
				break;
			}
			
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_about, null);
		
		initLeftButton(v);
		initTitle(v, R.string.about_we);
		initLoading(v);
		
		View layoutVersionUpdate = v.findViewById(R.id.layout_verion_update);
		View layoutFunctionIntro = v.findViewById(R.id.layout_function_intro);
		View layoutCompanyWebsite = v.findViewById(R.id.layout_company_website);

		layoutVersionUpdate.setOnClickListener(this);
		layoutFunctionIntro.setOnClickListener(this);
		layoutCompanyWebsite.setOnClickListener(this);
		
		mTvLatestVersion = (TextView)v.findViewById(R.id.tv_latest_version);

		return v;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.layout_left:
			mUICallback.finishFragment();
			break;
		case R.id.layout_verion_update:
			 
			// A new task is made on each tap because an AsyncTask instance can be executed only
			// once.
			ApkUpdateTask task = new ApkUpdateTask();
			task.execute();
			
			break;
			
		case R.id.layout_function_intro:
			getActivity().startActivity(new Intent(getActivity(), AppIntroActivity.class));
			break;
			
		case R.id.layout_company_website:
			mUICallback.contentChange(new CompanyIntroFragment(), true);
			
			break;
			
			
		default:
			break;
		}

	}
	
	/**
	 * As an inner class it writes the fragment's version fields directly; onPreExecute shows the
	 * loading view before the lookup starts.
	 */
	class ApkUpdateTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			showProgress();
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			localVersion = ApkUtils.getLocalVersionCode(getActivity());
			serverVersion = ApkUtils.getServerVersionCode(
					Constants.APK.APK_UPDATE_SERVER_URL);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// The progress is hidden before the isAdded check, so the loading view is cleared even
			// when the result is dropped.
			hideProgress();
			// The result can arrive after the user has left the page; once the fragment is no
			// longer added, getActivity may be null, so views and toasts are skipped.
			if (!isAdded()) {
				// 已离开本页面
				return;
			}
			
			if (serverVersion != null && localVersion != null)
			{
				// Only versionCode is compared. For example, a server code of 12 against a local
				// code of 11 opens the prompt, while 11 against 11 shows the latest-version text.
				if (serverVersion.versionCode > localVersion.versionCode)
				{
					mTvLatestVersion.setVisibility(View.GONE);
					
					notifyUpdateApk();
				}
				else
				{
					mTvLatestVersion.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				UIUtils.showToast(getActivity(), 
						R.string.failed_get_server_version);
			}
		}
	}
	
	/**
	 * Needs both version fields to be non-null, since the message formats the name and code of
	 * each; it is called only from onPostExecute after that check.
	 */
	public void notifyUpdateApk()
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.update_version));
		builder.setIcon(R.drawable.logo);
		builder.setMessage(getString(R.string.version_str,
				localVersion.versionName, localVersion.versionCode,
				serverVersion.versionName, serverVersion.versionCode));
		builder.setPositiveButton(R.string.update,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						pd = new ProgressDialog(getActivity());
						pd.setTitle(R.string.updating);
						pd.setMessage(getString(R.string.version_waiting));
						pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						pd.show();
						
						String filePath;
						// Downloads only when external storage is mounted; otherwise it posts the
						// failure message, so the same handler path cancels pd and shows the
						// toast.
						if (Environment.getExternalStorageState().equals( 
						        Environment.MEDIA_MOUNTED))
						{
						    
							filePath = Environment.getExternalStorageDirectory()
										+ File.separator + Constants.APK.APK_LOCAL_PATH;
							
							ApkUtils.downFile(getActivity(), 
									Constants.APK.APK_DOWNLOAD_URL, 
									filePath, handler);
						}
						else
						{
							handler.sendEmptyMessage(ApkUtils.HANDLER_MSG_DOWNLOAD_FAILED);
						}
					}
				});

		builder.setNegativeButton(R.string.not_update,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		// A non-cancelable dialog cannot be dismissed with the back key, so the user must pick one
		// of the two buttons.
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
    }
}
