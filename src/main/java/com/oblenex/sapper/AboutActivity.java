package com.oblenex.sapper;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

/**
 * Activity, позволяющая просматривать различную информацию о приложении.
 *
 * @see Activity
 */
public class AboutActivity extends Activity implements View.OnClickListener {
	@Override
	public void onClick(View view) {
		File fileLog = new File(getFilesDir(), "log.txt");

		switch (view.getId()) {
			case R.id.tvEmail:
				// A missing log.txt, or one that is a directory, makes the tap do nothing, with no
				// toast.
				if (fileLog.exists() && fileLog.isFile()) {
					// The authority must match the one the FileProvider is declared with in the
					// manifest, or getUriForFile throws IllegalArgumentException.
					Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", fileLog);

					// A false result from sendEmail leads to the email-not-found toast.
					if (!((AnalyticsApplication) getApplication()).getSecurity().sendEmail(getString(R.string.email_to),
							getString(R.string.email_subject), uri)) {
						SpeechController.showEmailNotFoundToast(getApplicationContext());
					}
				}

				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This text stays in place if the package lookup below throws.
		String appVersion = getString(R.string.not_available);

		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.activity_title, getString(R.string.about_title)));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.about);

		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			appVersion = packageInfo.versionName;
		} catch (Exception e) {
		}

		((TextView) findViewById(R.id.tvAppAbout)).setText(getString(R.string.app_info, appVersion));
		((TextView) findViewById(R.id.tvEmail)).setOnClickListener(this);

		// In 2012 or earlier the text is "2012"; in 2015 it becomes "2012—2015", joined by an em
		// dash.
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);

		((TextView) findViewById(R.id.tvCopyright)).setText(getString(R.string.copyright, currentYear > 2012 ? "2012\u2014" + currentYear : "2012"));
	}
}
