package fr.lornelio.ahkamttajwid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogFactory
{
	static AlertDialog createAboutDialog(Context context)
	{
		String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
		// The content view is inflated through this wrapper and the builder is created from it
		// too, so both the body and the dialog frame take the AboutDialog style instead of the
		// caller's theme.
		ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.AboutDialog);
		View view = View.inflate(wrapper, R.layout.about_dialog, null);
		TextView versionName = (TextView) view.findViewById(R.id.app_version);
		// The version is passed through Html.fromHtml, so the format resource may carry markup;
		// when the version lookup fails it is an empty string inside the surrounding text.
		if (null != versionName)
			versionName.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, getAppVersion(context))));
		TextView appDeveloper = (TextView) view.findViewById(R.id.app_developer);
		if (null != appDeveloper)
		{
			appDeveloper.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>SampleDeveloper</b>")));
			appDeveloper.setVisibility(View.VISIBLE);
		}
		TextView builderVersion = (TextView) view.findViewById(R.id.build_version);
		if (null != builderVersion)
			builderVersion.setText(context.getString(R.string.about_dialog_build_version, "4.5.1/329"));
		TextView copyright = (TextView) view.findViewById(R.id.copyright);
		if (null != copyright)
			copyright.setText(context.getString(R.string.about_dialog_copyright, "2015"));
		View separator = view.findViewById(R.id.about_separator);
		if (null != separator)
			separator.setVisibility(View.VISIBLE);
		View andromo = view.findViewById(R.id.about_andromo);
		if (null != andromo)
			andromo.setVisibility(View.GONE);
		View andromoLogo = view.findViewById(R.id.andromo_logo);
		if (null != andromoLogo)
			andromoLogo.setVisibility(View.GONE);
		View andromoBanner = view.findViewById(R.id.andromo_banner);
		if (null != andromoBanner)
			andromoBanner.setVisibility(View.GONE);
		TextView customText = (TextView) view.findViewById(R.id.custom_text);
		if (null != customText)
			customText.setVisibility(View.GONE);
		AnalyticsHelper.isEnabled();
		View analyticsNotice = view.findViewById(R.id.analytics_notice);
		if (null != analyticsNotice)
			analyticsNotice.setVisibility(View.GONE);
		AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
		// Passing a null listener for OK means the button only dismisses the dialog.
		builder.setTitle(title).setView(view).setPositiveButton(android.R.string.ok, null);
		builder.setIcon(R.drawable.ic_launcher_icon);
		return builder.create();
	}

	/**
	 * Asks the package manager about this app's own package and returns its versionName; when the
	 * lookup throws NameNotFoundException, the empty initial value is returned.
	 */
	private static String getAppVersion(Context context)
	{
		String result = "";
		try
		{
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			result = info.versionName;
		}
		catch (PackageManager.NameNotFoundException ignored)
		{
		}
		return result;
	}
}
