/*
 * Holds one named pattern as SwitchGroup objects keyed by group name in a TreeMap, so groupNames
 * and findParam walk the groups in natural String order of their names. SewingPatternManager fills
 * it while parsing XML and later swaps parameters inside its groups.
 */
package jp.co.telbedor.smartapp.file.pattern;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import jp.co.telbedor.smartapp.common.Logger;
import jp.co.telbedor.smartapp.file.info.SwitchGroup;
import jp.co.telbedor.smartapp.file.info.SwitchParameter;

public class SewingPattern {
    private static String TAG = SewingPattern.class.getSimpleName();

    private final TreeMap groups = new TreeMap();
    private String name = null;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SewingPattern() {
        this.name = null;
    }

    /**
     * A group with a null name is only logged and dropped; a second group with the same name
     * replaces the first.
     */
    public void addGroup(SwitchGroup group) {
        if(group.getName() == null){
            Logger.info(TAG, "key not found");
        }else{
            groups.put(group.getName(), group);
        }
    }

    public Iterator groupNames(){
        return groups.keySet().iterator();
    }


    public final SwitchGroup getGroup(String pk){
        return (SwitchGroup) groups.get(pk);
    }

    /**
     * Returns the first match in group-name order, or null when no group holds the parameter.
     */
    public final SwitchParameter findParam(String paramName){
        SwitchParameter param = null;
        Iterator i = groups.entrySet().iterator();
        while(i.hasNext()){
            Map.Entry es = (Map.Entry)i.next();
            SwitchGroup g = (SwitchGroup)es.getValue();
            param = g.getParameter(paramName);
            if(param != null)break;
        }
        return param;
    }

    /**
     * groupPk must name an existing group, as the lookup result is dereferenced without a check.
     */
    public TreeMap getParamMap(String groupPk) {
        SwitchGroup g = (SwitchGroup) groups.get(groupPk);
        return g.getParameters();
    }

}
