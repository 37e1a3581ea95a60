// Stand-in for ShareSDK's TitleLayout (not served by any registry): the title bar of ShareSDK's
// authorisation page. That page is not rebuilt (AuthorizeAdapter.getTitleLayout gives none), so
// nothing builds one: only the type and the member the app calls are here.
package cn.sharesdk.framework;

import android.widget.TextView;

public abstract class TitleLayout {

	public abstract TextView getTvTitle();
}
