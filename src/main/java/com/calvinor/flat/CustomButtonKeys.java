/*
 * Lists every key and mouse token a custom button can bind, each with a short button label, a
 * group heading and a full title. A static block fills an insertion-ordered map once when the
 * class loads, so all and indexOf follow registration order and each lookup by token name goes
 * through that map.
 */
package com.calvinor.flat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 自定义按钮可绑定的按键 token 表（按登记顺序）。 */
final class CustomButtonKeys {
    public static final class Key {
        /**
         * Map key and lookup name; a Key's name always equals the key it is stored under.
         */
        final String name;   //token
        final String label;  //按钮主标（紧凑，字少越好）
        final String group;  //分组标题
        final String title;  //完整说明
        public Key(String name,String label,String group,String title){
            this.name=name;this.label=label;this.group=group;this.title=title;}
        /**
         * True only for MOUSE_WHEEL_UP and MOUSE_WHEEL_DOWN among the registered tokens.
         */
        public boolean isWheel(){return name.startsWith("MOUSE_WHEEL_");}
        /**
         * e.g. "Space · KEY_SPACE".
         */
        @Override public String toString(){return title+" · "+name;}
    }

    /**
     * LinkedHashMap keeps the order of add calls; re-adding an existing name would replace its Key
     * but keep its original position.
     */
    private final static Map<String,Key>KEYS=new LinkedHashMap<>();

    private static void add(String name,String label,String group,String title){
        KEYS.put(name,new Key(name,label,group,title));}

    static {
        // Letters come first, so KEY_A is index 0, KEY_0 index 26 and KEY_F1 index 36.
        for(char c='A';c<='Z';c++)add("KEY_"+c,String.valueOf(c),"Letters",String.valueOf(c));
        for(char c='0';c<='9';c++)add("KEY_"+c,String.valueOf(c),"Numbers",String.valueOf(c));
        for(int i=1;i<=12;i++)add("KEY_F"+i,"F"+i,"功能键","F"+i);
        add("KEY_SPACE","SPC","常用按键","Space");
        add("KEY_ENTER","ENT","常用按键","Enter");
        add("KEY_TAB","TAB","常用按键","Tab");
        add("KEY_BACKSPACE","BKSP","常用按键","Backspace");
        add("KEY_ESCAPE","ESC","常用按键","Escape");
        add("KEY_LSHIFT","SHFT","常用按键","Shift");
        add("KEY_LCONTROL","CTRL","常用按键","Ctrl");
        add("KEY_LALT","ALT","常用按键","Alt");
        add("KEY_RSHIFT","RSHF","常用按键","右 Shift");
        add("KEY_RCONTROL","RCTL","常用按键","右 Ctrl");
        add("KEY_RALT","RALT","常用按键","右 Alt");
        add("KEY_CAPSLOCK","CAPS","常用按键","大写锁定");
        add("KEY_INSERT","INS","常用按键","Insert");
        add("KEY_DELETE","DEL","常用按键","删除 ");
        add("KEY_HOME","HOME","常用按键","Home");
        add("KEY_END","END","常用按键","End");
        add("KEY_PAGEUP","PGUP","常用按键","Page Up");
        add("KEY_PAGEDOWN","PGDN","常用按键","Page Down");
        add("KEY_UP","↑","Arrows","Up");
        add("KEY_DOWN","↓","Arrows","Down");
        add("KEY_LEFT","←","Arrows","Left");
        add("KEY_RIGHT","→","Arrows","Right");
        for(int i=0;i<=9;i++)add("KEY_PAD_"+i,"N"+i,"小键盘 ","小键盘 "+i);
        add("KEY_PAD_DIVIDE","N/","小键盘 ","小键盘 /");
        add("KEY_PAD_MULTIPLY","N*","小键盘 ","小键盘 *");
        add("KEY_PAD_MINUS","N-","小键盘 ","小键盘 -");
        add("KEY_PAD_PLUS","N+","小键盘 ","小键盘 +");
        add("KEY_PAD_ENTER","NENT","小键盘 ","小键盘回车");
        add("KEY_PAD_DECIMAL","N.","小键盘 ","小键盘 .");
        add("KEY_LBRACKET","[","Symbols","[");
        add("KEY_RBRACKET","]","Symbols","]");
        add("KEY_SEMICOLON",";","Symbols",";");
        add("KEY_APOSTROPHE","'","Symbols","'");
        add("KEY_BACKQUOTE","`","Symbols","`");
        add("KEY_COMMA",",","Symbols",",");
        add("KEY_PERIOD",".","Symbols",".");
        add("KEY_SLASH","/","Symbols","/");
        add("KEY_BACKSLASH","\\","Symbols","\\");
        add("KEY_MINUS","-","Symbols","-");
        add("KEY_EQUAL","=","Symbols","=");
        // Mouse tokens are registered middle, 4, 5 and the wheel before left and right, and
        // indexOf reports positions in that order.
        add("MOUSE_MIDDLE","M3","Mouse","鼠标 3（中键）");
        add("MOUSE_4","M4","Mouse","鼠标 4");
        add("MOUSE_5","M5","Mouse","鼠标 5");
        add("MOUSE_WHEEL_UP","MW↑","Mouse","滚轮向上");
        add("MOUSE_WHEEL_DOWN","MW↓","Mouse","滚轮向下");
        add("MOUSE_LEFT","M1","Mouse","鼠标 1（左键）");
        add("MOUSE_RIGHT","M2","Mouse","鼠标 2（右键）");
    }

    private CustomButtonKeys(){}

    /**
     * Null-safe: null or unknown names return null.
     */
    public static Key get(String name){return name==null?null:KEYS.get(name);}

    /**
     * A fresh copy each call, wrapped read-only, so callers can neither change the table nor see
     * later changes.
     */
    public static List<Key>all(){return Collections.unmodifiableList(new ArrayList<>(KEYS.values()));}

    //按登记顺序的序号，找不到返回 -1
    public static int indexOf(String name){ int i=0; for(String k:KEYS.keySet()){ if(k.equals(name))return i; i++; } return -1; }
}
