/*
 * Parses an XML asset with Android's pull parser into a list of DiscoverBean objects, one per
 * icon-bean element. Each bean is filled from its child elements, and the icon text is resolved to
 * a drawable resource id from the app's own package. When the closing icon-bean tag is reached,
 * the bean is inserted at the index given by its position child. The nested tag class holds the
 * element names the parser compares against.
 */
package com.garririx.ticketing.common.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Xml;

import com.garririx.ticketing.discover.DiscoverBean;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 获取assert与R资源文件下的信息类
 */
public class ResourceUtils {

    private static final String TAG = "ResourceUtils";

    /**
     * Reads the asset file named by assetPath and builds one DiscoverBean per icon-bean element.
     * Returns null if the asset can't be opened or any exception reaches the outer catch.
     */
    public static List<DiscoverBean> getDiscoverIconBeanList(Context context, String assetPath){
        List<DiscoverBean> homeIconBeanList = null;
        DiscoverBean homeIconBean = null;
        try{
            XmlPullParser xmlPullParser = Xml.newPullParser();
            AssetManager assetManager = context.getAssets();
            InputStream inputStream = assetManager.open(assetPath);
            xmlPullParser.setInput(inputStream, "UTF-8");
            int event = xmlPullParser.getEventType();
            while(event != XmlPullParser.END_DOCUMENT){
                switch (event){
                    case XmlPullParser.START_DOCUMENT:
                        homeIconBeanList = new ArrayList<DiscoverBean>();
                        break;
                    case XmlPullParser.START_TAG:
                        try {
                            // An icon-bean start tag begins a fresh bean. Child tags seen while no
                            // bean is open are ignored, whether they fall outside any icon-bean or
                            // after a failed child.
                            if (HomeXmlTag.ICON_BEAN.equals(xmlPullParser.getName())){
                                homeIconBean = new DiscoverBean();
                            }
                            if (homeIconBean != null){
                                if (HomeXmlTag.NAME.equals(xmlPullParser.getName())){
                                    homeIconBean.setName(xmlPullParser.nextText().trim());
                                } else if (HomeXmlTag.CLASS_NAME.equals(xmlPullParser.getName())){
                                    homeIconBean.setClassName(xmlPullParser.nextText().trim());
                                } else if (HomeXmlTag.ICON.equals(xmlPullParser.getName())){
                                    // Resources.getIdentifier returns 0 when no drawable has that
                                    // name, so an unknown icon name gives an id of 0 and no
                                    // exception.
                                    int iconResId = context.getResources().getIdentifier(xmlPullParser.nextText().trim(), "drawable", context.getPackageName());
                                    homeIconBean.setIconResId(iconResId);
                                } else if (HomeXmlTag.TAG.equals(xmlPullParser.getName())){
                                    homeIconBean.setTag(xmlPullParser.nextText().trim());
                                } else if (HomeXmlTag.POSITION.equals(xmlPullParser.getName())){
                                    // Non-numeric position text makes parseInt throw
                                    // NumberFormatException, which the catch below turns into a
                                    // dropped bean.
                                    homeIconBean.setPosition(Integer.parseInt(xmlPullParser.nextText().trim()));
                                }
                            }
                        }catch (Exception e){
                            Log.e(TAG, e.getMessage(), e);
                            // Clearing the bean stops it from being added at its end tag. Its
                            // remaining children are skipped until the next icon-bean starts.
                            homeIconBean = null;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // A bean whose child failed to parse was dropped at that child.
                        if (HomeXmlTag.ICON_BEAN.equals(xmlPullParser.getName()) && homeIconBean != null){
                            // add(index, item) shifts later items, so each position must lie
                            // between 0 and the number of beans already added. Positions 0, 0 put
                            // the second bean first. Positions 1, 0 make the first add throw on
                            // the empty list, and the outer catch then returns null for the whole
                            // file.
                            homeIconBeanList.add(homeIconBean.getPosition(), homeIconBean);
                            homeIconBean = null;
                        }
                        break;
                }
                event = xmlPullParser.next();
            }
            inputStream.close();
        }catch (Exception e){
            Log.d(TAG, e.getMessage(), e);
            return null;
        }
        return homeIconBeanList;
    }

    /**
     * HomeXml内部静态类，XML节点名称
     */
    private static class HomeXmlTag{
        public static final String ICON_BEAN = "icon-bean";
        public static final String NAME = "name";
        public static final String CLASS_NAME = "class-name";
        public static final String ICON = "icon";
        public static final String TAG = "tag";
        public static final String POSITION = "position";
    }
}
