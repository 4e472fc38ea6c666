/*
 * Loads sewing patterns from raw XML resources into a static TreeMap keyed by pattern name,
 * reached through a lazily created singleton. loadAll clears the map and parses the main resource,
 * nesting Shape, gpinfo and parainfo elements into SewingPattern, SwitchGroup and SwitchParameter
 * objects. loadGroup then parses a per-group resource whose parainfo entries are swapped into the
 * patterns already loaded. getInstance creates the map, so the other methods rely on it having run
 * first, and the map is shared by every caller until clear or loadAll empties it.
 */
package jp.co.telbedor.smartapp.file.pattern;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.common.Logger;
import jp.co.telbedor.smartapp.file.info.SwitchGroup;
import jp.co.telbedor.smartapp.file.info.SwitchParameter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SewingPatternManager {
    private static final String TAG = SewingPatternManager.class.getSimpleName();

    private static SewingPatternManager instance = null;
    /**
     * Static, so its contents outlive any one instance; it stays null until getInstance runs.
     */
    private static TreeMap patterns = null;

    /**
     * Creates the instance and the map on the first call; later calls return the same instance and
     * leave the map's contents alone.
     */
    public static synchronized SewingPatternManager getInstance() {
        if (instance == null) {
            instance = new SewingPatternManager();
        }
        if (patterns == null) {
            patterns = new TreeMap();
        }
        return instance;
    }

    /**
     * Compares attribute names with attrName ignoring case (local names, since the parser is
     * namespace aware) and returns the first match's value, or null when none matches.
     */
    private String findAttribute(XmlPullParser parser, String attrName) {
        for (int i = 0; ; i++) {
            if (i >= parser.getAttributeCount()) {
                break;
            }
            if (parser.getAttributeName(i).compareToIgnoreCase(attrName) == 0) {
                return parser.getAttributeValue(i);
            }
        }
        return null;
    }

    /**
     * Runs an event loop in which the lastX locals hold the element being built. An object is
     * attached to its parent only when its end tag arrives, so Shape must enclose gpinfo and
     * gpinfo must enclose parainfo for entries to be kept.
     */
    private void parseShapes(String xml) throws IOException, XmlPullParserException{
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(xml));
        int event = xpp.getEventType();
        SwitchParameter lastParam = null;
        SewingPattern lastShape = null;
        SwitchGroup lastGroup = null;
        String lastTag = null;
        String lastNo = null;
        while (event != XmlPullParser.END_DOCUMENT) {
            switch(event){
            case XmlPullParser.START_TAG:
                // Remembered so that the next TEXT event knows which field of the current
                // parameter it fills.
                lastTag = xpp.getName();
                if("Shape".compareToIgnoreCase(lastTag) == 0){
                    lastShape = new SewingPattern();
                    lastShape.setName(findAttribute(xpp, "name"));

                }else if("gpinfo".compareToIgnoreCase(lastTag) == 0){
                    lastGroup = new SwitchGroup();
                    lastGroup.setName(findAttribute(xpp, "name"));
                }else if("parainfo".compareToIgnoreCase(lastTag) == 0){
                    lastParam = new SwitchParameter();
                    lastParam.setName(findAttribute(xpp, "name"));
                }else if("SelectItemImage".compareToIgnoreCase(lastTag) == 0 ||
                        "SelectItemString".compareToIgnoreCase(lastTag) == 0 ||
                        "InitialValue".compareToIgnoreCase(lastTag) == 0 ){
                    // An empty or absent no attribute becomes null, so applyField receives either
                    // an item number or null.
                    lastNo = findAttribute(xpp, "no");
                    if(TextUtils.isEmpty(lastNo)){
                        lastNo = null;
                    }
                }
                break;
            case XmlPullParser.END_TAG:
                // A named pattern is stored under its name, replacing any earlier one with that
                // name; clearing the group and parameter keeps a half-built one from leaking into
                // the next Shape.
                if("Shape".compareToIgnoreCase(xpp.getName()) == 0){
                    if(lastShape != null){
                        if(lastShape.getName() != null){
                            patterns.put(lastShape.getName(), lastShape);
                        }
                        lastShape = null;
                    }
                    lastGroup = null;
                    lastParam = null;
                }else if(xpp.getName().compareToIgnoreCase("gpinfo") == 0){
                    if(lastGroup != null){
                        if(lastGroup.getName() != null){
                            // lastShape is dereferenced here, so a gpinfo outside any Shape would
                            // throw.
                            lastShape.addGroup(lastGroup);
                        }
                        lastGroup = null;
                    }
                    lastParam = null;
                }else if(xpp.getName().compareToIgnoreCase("parainfo") == 0){
                    // A parameter without a name, or one outside a gpinfo, is dropped.
                    if(lastGroup != null && lastParam != null && lastParam.getName() != null){
                        lastGroup.addParameter(lastParam);
                    }
                    lastParam = null;
                }
                // Every end tag clears these, so text that follows a closed child, such as
                // whitespace before the next sibling, is not applied to that child's field.
                lastTag = null;
                lastNo = null;
                break;
            case XmlPullParser.TEXT:
                // Whitespace-only text is skipped, but the untrimmed text is passed on; for
                // example <InitialValue no="2">5</InitialValue> inside a parainfo leads to
                // applyField("InitialValue", "5", "2").
                if(lastParam != null && !TextUtils.isEmpty(lastTag) && !TextUtils.isEmpty(xpp.getText().trim())){
                    lastParam.applyField(lastTag, xpp.getText(), lastNo);
                }
                break;
            }
            event = xpp.next();
        }
    }

    /**
     * Parses a flat list of parainfo elements with the same field rules as parseShapes, ignoring
     * Shape and gpinfo structure, then merges them into every loaded pattern.
     */
    private void parseParams(String xml) throws IOException, XmlPullParserException{
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        // Holds named parameters in document order, which decides which one wins when names
        // repeat.
        ArrayList params = new ArrayList();
        xpp.setInput(new StringReader(xml));
        int event = xpp.getEventType();
        SwitchParameter lastParam = null;
        String lastTag = null;
        String lastNo = null;
        while (event != XmlPullParser.END_DOCUMENT) {
            switch(event){
            case XmlPullParser.START_TAG:
                lastTag = xpp.getName();
                if("parainfo".compareToIgnoreCase(lastTag) == 0){
                    lastParam = new SwitchParameter();
                    lastParam.setName(findAttribute(xpp, "name"));
                }else if("SelectItemImage".compareToIgnoreCase(lastTag) == 0 ||
                        "SelectItemString".compareToIgnoreCase(lastTag) == 0 ||
                        "InitialValue".compareToIgnoreCase(lastTag) == 0 ){
                    lastNo = findAttribute(xpp, "no");
                    if(TextUtils.isEmpty(lastNo)){
                        lastNo = null;
                    }
                }
                break;
            case XmlPullParser.END_TAG:
                if(xpp.getName().compareToIgnoreCase("parainfo") == 0){
                    if(lastParam != null && lastParam.getName() != null){
                        params.add(lastParam);
                    }
                    lastParam = null;
                }
                lastTag = null;
                lastNo = null;
                break;
            case XmlPullParser.TEXT:
                if(lastParam != null && !TextUtils.isEmpty(lastTag) && !TextUtils.isEmpty(xpp.getText().trim())){
                    lastParam.applyField(lastTag, xpp.getText(), lastNo);
                }
                break;
            }
            event = xpp.next();
        }

        // replace every parameter with a non-zero index by the same-named one read here
        if(params.size() > 0){
            Iterator patIt = patterns.entrySet().iterator();
            while(patIt.hasNext()){
                Map.Entry e = (Map.Entry) patIt.next();
                SewingPattern pat = (SewingPattern)e.getValue();
                Iterator grpItr = pat.groupNames();
                while(grpItr.hasNext()){
                    SwitchGroup group = pat.getGroup((String)grpItr.next());

                    Iterator keys = group.keyIterator();
                    while(keys.hasNext()){
                        SwitchParameter p = group.getParameter((String)keys.next());
                        // Index 0 entries keep the objects built by parseShapes.
                        if(p.getIndex() == 0) continue;
                        Iterator<SwitchParameter> it = params.iterator();
                        while(it.hasNext()){
                            SwitchParameter np = it.next();
                            // Names compare ignoring case and the first match in document order
                            // wins; it takes the entry's own name, so it goes in under the same
                            // key. The same parsed object goes into every matching group of every
                            // pattern, so those groups share one instance.
                            if(p.getName().compareToIgnoreCase(np.getName()) == 0){
                                np.setName(p.getName());
                                group.addParameter(np);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks the pattern up by the decimal form of id, so 12 finds the pattern named "12"; returns
     * null when there is none.
     */
    public SewingPattern getPatternById(int id){
        return (SewingPattern) patterns.get(String.valueOf(id));
    }

    /**
     * Returns null when no pattern has this name or nothing is loaded.
     */
    public SewingPattern getPatternByName(String pk){
        return (SewingPattern) patterns.get(pk);
    }

    /**
     * Decodes with the platform default charset. readLine strips line terminators, so lines are
     * joined with a line feed between them. A missing resource or a read error is logged and
     * yields "".
     */
    private final String readRawResource(Context context, int resId) throws IOException {
        StringBuffer buffer = new StringBuffer();
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(resId);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;

            try {
                while (null != (line = reader.readLine())) {
                    buffer.append(line).append('\n');
                }
            } catch (IOException e) {
                // Rethrown to the outer handler, which logs it and returns an empty string after
                // the finally block has closed the reader.
                throw e;
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.logException(TAG, e);
                }
            }
        } catch (Resources.NotFoundException e) {
            Logger.logException(TAG,  e);
            return "";
        } catch (IOException e) {
            Logger.logException(TAG,  e);
            return "";
        } finally {
            // This close sits outside the catches, so an IOException here leaves the method, which
            // is why the method declares IOException.
            if(is != null) is.close();
        }
        return new String(buffer);
    }

    /**
     * Clears first, so a reload replaces every pattern and drops overrides applied by loadGroup.
     * Patterns are stored as each Shape ends, so a parse error only logs and leaves the patterns
     * read before it in the map.
     */
    public void loadAll(Context c){
        clear();
        try {
            String xml = readRawResource(c, R.raw.sewing_pattern_group);
            parseShapes(xml);
        } catch (IOException e) {
            Logger.logException(TAG, e);
        } catch (XmlPullParserException e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * Loads the main resource only when the map is empty, so overrides from earlier loadGroup
     * calls stay and new ones go on top. The resource name is built from the group: group "3"
     * looks up raw resource sewing_pattern_group_3. getIdentifier returns 0 when there is no such
     * resource, and then nothing changes.
     */
    public void loadGroup(Context c, String groupName){
        if(isEmpty()) loadAll(c);
        String pName = "sewing_pattern_group_" + groupName;
        int id = c.getResources().getIdentifier(pName, "raw", c.getPackageName());

        if(id != 0){
            try {
                String xml = readRawResource(c, id);
                parseParams(xml);
            } catch (IOException e) {
                Logger.logException(TAG, e);
            } catch (XmlPullParserException e) {
                Logger.logException(TAG, e);
            }
        }
    }

    public boolean isEmpty(){
        return patterns.isEmpty();
    }

    /**
     * Empties the shared static map for every holder of the manager.
     */
    public void clear(){
        patterns.clear();
    }
}
