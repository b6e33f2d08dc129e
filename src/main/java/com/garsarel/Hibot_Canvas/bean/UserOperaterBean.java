/*
 * Caches (base height, total height, blur) triples together with a change flag. UserDrawChange
 * sets the flag. addSizeList records a triple into three parallel lists. getUserDrawChange reports
 * true only when the flag is set and the triple was recorded. ClearDrawChangeTag resets the flag
 * and drops all recorded triples. The flag's meaning is the reverse of AppApplication.findSize,
 * which hits only while the flag is clear.
 */
package com.garsarel.Hibot_Canvas.bean;

import java.util.ArrayList;
import java.util.List;

public class UserOperaterBean {
    boolean isDrawChange = false;

    List<Integer> BaseHeightList = new ArrayList<Integer>();
    List<Integer> TotalHeightList = new ArrayList<Integer>();
    List<Integer> BlurList = new ArrayList<Integer>();

    public void UserDrawChange() {
        isDrawChange = true;
    }
    /**
     * Clears the flag together with the lists, so triples must be recorded again after a reset.
     */
    public void ClearDrawChangeTag()
    {
        isDrawChange = false;
        if(!isListEmply()) {
            BaseHeightList.clear();
            TotalHeightList.clear();
            BlurList.clear();
        }
    }

    /**
     * Scans the parallel lists by index with boxed equals. For example, after UserDrawChange and
     * addSizeList(100, 400, 5), a call with (100, 400, 5) returns true and a call with (100, 400,
     * 6) returns false.
     */
    public boolean getUserDrawChange(int baseheight,int totalheight,int blur)
    {
        boolean isfind = false;
        int listsize = BaseHeightList.size();
        for(int i = 0; i < listsize; i++) {
            if(BaseHeightList.get(i).equals(new Integer(baseheight))
                    &&TotalHeightList.get(i).equals(new Integer(totalheight))
                    &&BlurList.get(i).equals(new Integer(blur))) {
                isfind = true;
            }
        }

        return (isDrawChange)&&isfind;
    }

    public void addSizeList(int baseheight,int totalheight,int blur) {
        BaseHeightList.add(new Integer(baseheight));
        TotalHeightList.add(new Integer(totalheight));
        BlurList.add(new Integer(blur));
    }

    private boolean isListEmply() {
        if(BaseHeightList==null||TotalHeightList==null||BlurList==null
                ||(BaseHeightList.isEmpty()&&TotalHeightList.isEmpty()&&BlurList.isEmpty()))
            return true;
        else
            return false;
    }
}
