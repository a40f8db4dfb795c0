/*
 * Tracks one test item's code, name, visibility and result, and gathers its output as text rows
 * and TableInfo grids alongside a list of FT_Frame entries.
 */
package com.prirorex.tp.test;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Result and display data of a single test item.
 */
public class FT_Item {
    public enum ITEM_TYPE {CfgItem, DataTestItem, GraphTestItem, SiuItem};
    public enum RESULT_TYPE {None, Pass, NG, TBD};
    public enum SHOW_TYPE {TXT,TABLE,TABLE_SC };

    public TableInfo tableInfo;
    public int m_iItemCode = 0;
    public String m_strItemName = "";
    public RESULT_TYPE m_Result = RESULT_TYPE.None;
    public String m_strMark = "";
    public int m_iVisible = 4;
    public String m_time = "";
    protected ArrayList<FT_Frame> m_FrameList = new ArrayList<FT_Frame>();
    public class TableInfo
    {
        public int iRowNum=0;
        public int iColNum=0;
        public String tableLable="tx/rx";
        public SHOW_TYPE m_tableType = SHOW_TYPE.TABLE;
        /**
         * Each table allocates an 80 by 80 grid of null references, so an index of 80 or more
         * throws and each cell must be created before it is read.
         */
        public ColorText[][] m_iColorData = new ColorText[80][80];
        public ColorText[] m_iColorText ;
    }
    public List<ColorText[]> m_DataText = new ArrayList<ColorText []>();
    public List<TableInfo> m_DataTable = new ArrayList<TableInfo>();

    /**
     * TableInfo is a non-static inner class, so each instance needs an enclosing FT_Item. This
     * protected factory supplies one and can be overridden by subclasses.
     */
    protected TableInfo newTableInfo()
    {
        return new TableInfo();
    }

    public FT_Item(int iItemCode, String strItemName, int iVisible  ) {
        m_iItemCode = iItemCode;
        m_strItemName = strItemName;
        m_Result = RESULT_TYPE.None;
        m_iVisible = iVisible;
    }

    /**
     * Clears the result, mark, time and both output lists, but leaves the frame list and tableInfo
     * as they are.
     */
    public void Init()
    {
        m_Result = RESULT_TYPE.None;
        m_strMark = "";
        m_time = "";
        m_DataTable.clear();
        m_DataText.clear();
    }
    /**
     * None becomes "NULL"; any other result is its enum name upper-cased in the default locale,
     * e.g. Pass gives "PASS" and NG stays "NG".
     */
    public String convertResult() {
        if(m_Result.equals(RESULT_TYPE.None)) return "NULL";
        return m_Result.toString().toUpperCase(Locale.getDefault());
    }
}
