/*
 * Static tables pair hex key codes with display labels, grouped into special, letter, digit,
 * punctuation and keypad lists, plus a separate AZERTY layout list. Every table is a public,
 * mutable list shared by all users of the class. Two static blocks run after the list
 * initializers, in source order: one copies references from the five grouped lists into allKeys,
 * and the other copies the AZERTY list into layoutKeys. Codes repeat across tables and sometimes
 * within one combined list, so any lookup by code depends on list order.
 */
package app.keys;

import app.action.data.ActionData;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every member is static, so the tables are used without creating an instance.
 */
public class KeyMappings {
    
    /**
     * Holds 48 entries: modifiers, arrows, volume and mute, navigation keys, Function, and F1 to
     * F20. Shift to Control take 0x38 to 0x3B, and the right-hand Shift, Option and Control follow
     * at 0x3C to 0x3E. Code 0x4C is labeled Enter here and Keypad Enter in keypadKeys, so a
     * first-match search of allKeys by code finds Enter, since this list is added first. F-key
     * codes are neither consecutive nor ordered (F1 is 0x7A, F2 is 0x78, F5 is 0x60), so they
     * cannot be derived by arithmetic.
     */
    public static ArrayList<ActionData> specialKeys = new ArrayList<>(Arrays.asList(
                                                                                new ActionData(0x24, "Return"), 
                                                                                new ActionData(0x4C, "Enter"),
                                                                                new ActionData(0x30, "Tab"),
                                                                                new ActionData(0x31, "Space"),
                                                                                new ActionData(0x33, "Delete"),
                                                                                new ActionData(0x35, "Escape"),
                                                                                new ActionData(0x37, "Command"),
                                                                                new ActionData(0x38, "Shift"),
                                                                                new ActionData(0x39, "Capslock"),
                                                                                new ActionData(0x3A, "Option"),
                                                                                new ActionData(0x3B, "Control"),
                                                                                new ActionData(0x3C, "Right Shift"),
                                                                                new ActionData(0x3D, "Right Option"),
                                                                                new ActionData(0x3E, "Right Control"),
                                                                                new ActionData(0x7B, "Left Arrow"),
                                                                                new ActionData(0x7C, "Right Arrow"),
                                                                                new ActionData(0x7D, "Down Arrow"),
                                                                                new ActionData(0x7E, "Up Arrow"),
                                                                                new ActionData(0x48, "Volume Up"),
                                                                                new ActionData(0x49, "Volume Down"),
                                                                                new ActionData(0x4A, "Mute"),
                                                                                new ActionData(0x72, "Help"),
                                                                                new ActionData(0x73, "Home"),
                                                                                new ActionData(0x74, "Page Up"),
                                                                                new ActionData(0x75, "Forward Delete"),
                                                                                new ActionData(0x77, "End"),
                                                                                new ActionData(0x79, "Page Down"),
                                                                                new ActionData(0x3F, "Function"),
                                                                                new ActionData(0x7A, "F1"),
                                                                                new ActionData(0x78, "F2"),
                                                                                new ActionData(0x63, "F3"),
                                                                                new ActionData(0x76, "F4"),
                                                                                new ActionData(0x60, "F5"),
                                                                                new ActionData(0x61, "F6"),
                                                                                new ActionData(0x62, "F7"),
                                                                                new ActionData(0x64, "F8"),
                                                                                new ActionData(0x65, "F9"),
                                                                                new ActionData(0x6D, "F10"),
                                                                                new ActionData(0x67, "F11"),
                                                                                new ActionData(0x6F, "F12"),
                                                                                new ActionData(0x69, "F13"),
                                                                                new ActionData(0x6B, "F14"),
                                                                                new ActionData(0x71, "F15"),
                                                                                new ActionData(0x6A, "F16"),
                                                                                new ActionData(0x40, "F17"),
                                                                                new ActionData(0x4F, "F18"),
                                                                                new ActionData(0x50, "F19"),
                                                                                new ActionData(0x5A, "F20")
                                                                                    ));
                                                                
    /**
     * Holds 26 letters in alphabetical label order, not code order: A is 0x00, S is 0x01 and D is
     * 0x02, so a list index gives the letter, never the code. azertyKeys reuses these codes but
     * swaps A and Q (0x00 and 0x0C) and W and Z (0x0D and 0x06), and moves M from 0x2E to 0x29.
     */
    public static ArrayList<ActionData> letterKeys = new ArrayList<>(Arrays.asList(
                                                                                new ActionData(0x00, "A"),
                                                                                new ActionData(0x0B, "B"),
                                                                                new ActionData(0x08, "C"),
                                                                                new ActionData(0x02, "D"),
                                                                                new ActionData(0x0E, "E"),
                                                                                new ActionData(0x03, "F"),
                                                                                new ActionData(0x05, "G"),
                                                                                new ActionData(0x04, "H"),
                                                                                new ActionData(0x22, "I"),
                                                                                new ActionData(0x26, "J"),
                                                                                new ActionData(0x28, "K"),
                                                                                new ActionData(0x25, "L"),
                                                                                new ActionData(0x2E, "M"),
                                                                                new ActionData(0x2D, "N"),
                                                                                new ActionData(0x1F, "O"),
                                                                                new ActionData(0x23, "P"),
                                                                                new ActionData(0x0C, "Q"),
                                                                                new ActionData(0x0F, "R"),
                                                                                new ActionData(0x01, "S"),
                                                                                new ActionData(0x11, "T"),
                                                                                new ActionData(0x20, "U"),
                                                                                new ActionData(0x09, "V"),
                                                                                new ActionData(0x0D, "W"),
                                                                                new ActionData(0x07, "X"),
                                                                                new ActionData(0x10, "Y"),
                                                                                new ActionData(0x06, "Z")
                                                                                    ));
                                                                
    /**
     * The labels run 0 to 9 in order, but the codes are not consecutive. 1 to 4 are 0x12 to 0x15,
     * then 5 is 0x17 and 6 is 0x16, 7 is 0x1A, 8 is 0x1C, 9 is 0x19 and 0 is 0x1D. azertyKeys
     * gives these same codes symbol labels instead, so 0x12 is & there.
     */
    public static ArrayList<ActionData> digitKeys = new ArrayList<>(Arrays.asList(
                                                                                new ActionData(0x1D, "0"),
                                                                                new ActionData(0x12, "1"),
                                                                                new ActionData(0x13, "2"),
                                                                                new ActionData(0x14, "3"),
                                                                                new ActionData(0x15, "4"),
                                                                                new ActionData(0x17, "5"),
                                                                                new ActionData(0x16, "6"),
                                                                                new ActionData(0x1A, "7"),
                                                                                new ActionData(0x1C, "8"),
                                                                                new ActionData(0x19, "9")
                                                                                    ));
                                                                
    /**
     * Holds 11 entries whose codes carry different labels in azertyKeys. For example, 0x18 is =
     * here but - there, 0x2C is / here but = there, 0x2F is . here but : there, 0x2B is , here but
     * ; there, and 0x29, a semicolon here, is M there. 0x32, the backtick here, has no entry in
     * azertyKeys, which labels 0x2A as the backtick instead.
     */
    public static ArrayList<ActionData> punctuationKeys = new ArrayList<>(Arrays.asList(
                                                                                       new ActionData(0x18,"="),
                                                                                       new ActionData(0x1B,"-"),
                                                                                       new ActionData(0x29,";"),
                                                                                       new ActionData(0x27,"\""),
                                                                                       new ActionData(0x2B,","),
                                                                                       new ActionData(0x2F,"."),
                                                                                       new ActionData(0x2C,"/"),
                                                                                       new ActionData(0x2A,"\\"),
                                                                                       new ActionData(0x32,"`"),
                                                                                       new ActionData(0x21,"["),
                                                                                       new ActionData(0x1E,"]")
            
                                                                                       ));
    
  /**
   * Holds 18 entries, including Keypad Clear at 0x47, which azertyKeys omits. Keypad 0 to 7 use
   * 0x52 to 0x59, and 8 and 9 jump to 0x5B and 0x5C, skipping 0x5A, which specialKeys uses for
   * F20.
   */
  public static ArrayList<ActionData> keypadKeys = new ArrayList<>(Arrays.asList(
                                                                                       new ActionData(0x41,"Keypad Decimal"),
                                                                                       new ActionData(0x43,"Keypad Multiply"),
                                                                                       new ActionData(0x45,"Keypad Plus"),
                                                                                       new ActionData(0x47,"Keypad Clear"),
                                                                                       new ActionData(0x4B,"Keypad Divide"),
                                                                                       new ActionData(0x4C,"Keypad Enter"),
                                                                                       new ActionData(0x4E,"Keypad Minus"),
                                                                                       new ActionData(0x51,"Keypad Equals"),
                                                                                       new ActionData(0x52,"Keypad 0"),
                                                                                       new ActionData(0x53,"Keypad 1"),
                                                                                       new ActionData(0x54,"Keypad 2"),
                                                                                       new ActionData(0x55,"Keypad 3"),
                                                                                       new ActionData(0x56,"Keypad 4"),
                                                                                       new ActionData(0x57,"Keypad 5"),
                                                                                       new ActionData(0x58,"Keypad 6"),
                                                                                       new ActionData(0x59,"Keypad 7"),
                                                                                       new ActionData(0x5B,"Keypad 8"),
                                                                                       new ActionData(0x5C,"Keypad 9")
            
                                                                                       ));
    
    /**
     * Holds 104 entries in five runs: 26 letters, 21 symbols, F1 to F20, 20 special keys and 17
     * keypad keys. It is not part of allKeys and reaches callers only directly or through
     * layoutKeys. It has no plain digit labels, since the digit codes carry symbols such as & at
     * 0x12. It also lacks the right-hand modifiers, the volume and mute keys, Forward Delete,
     * Function and Keypad Clear. It adds @ at 0x0A, a code no other list uses, and 0x4C still
     * appears twice, as Enter and Keypad Enter.
     */
    public static ArrayList<ActionData> azertyKeys = new ArrayList<>(Arrays.asList(
            new ActionData(0x0C, "A"),
            new ActionData(0x0B, "B"),
            new ActionData(0x08, "C"),
            new ActionData(0x02, "D"),
            new ActionData(0x0E, "E"),
            new ActionData(0x03, "F"),
            new ActionData(0x05, "G"),
            new ActionData(0x04, "H"),
            new ActionData(0x22, "I"),
            new ActionData(0x26, "J"),
            new ActionData(0x28, "K"),
            new ActionData(0x25, "L"),
            new ActionData(0x29, "M"),
            new ActionData(0x2D, "N"),
            new ActionData(0x1F, "O"),
            new ActionData(0x23, "P"),
            new ActionData(0x00, "Q"),
            new ActionData(0x0F, "R"),
            new ActionData(0x01, "S"),
            new ActionData(0x11, "T"),
            new ActionData(0x20, "U"),
            new ActionData(0x09, "V"),
            new ActionData(0x06, "W"),
            new ActionData(0x07, "X"),
            new ActionData(0x10, "Y"),
            new ActionData(0x0D, "Z"),

            new ActionData(0x0A,"@"),
            new ActionData(0x1D, "\u00e0"),
            new ActionData(0x12, "&"),
            new ActionData(0x13, "\u00e9"),
            new ActionData(0x14, "\""),
            new ActionData(0x15, "'"),
            new ActionData(0x17, "("),
            new ActionData(0x16, "\u00a7"),
            new ActionData(0x1A, "\u00e8"),
            new ActionData(0x1C, "!"),
            new ActionData(0x19, "\u00e7"),
            new ActionData(0x1B, ")"),
            new ActionData(0x18,"-"),
            new ActionData(0x21,"^"),
            new ActionData(0x1E,"$"),
            new ActionData(0x27,"\u00f9"),
            new ActionData(0x2A,"`"),
            new ActionData(0x2E,","),
            new ActionData(0x2B,";"),
            new ActionData(0x2F,":"),
            new ActionData(0x2C,"="),

            new ActionData(0x7A, "F1"),
            new ActionData(0x78, "F2"),
            new ActionData(0x63, "F3"),
            new ActionData(0x76, "F4"),
            new ActionData(0x60, "F5"),
            new ActionData(0x61, "F6"),
            new ActionData(0x62, "F7"),
            new ActionData(0x64, "F8"),
            new ActionData(0x65, "F9"),
            new ActionData(0x6D, "F10"),
            new ActionData(0x67, "F11"),
            new ActionData(0x6F, "F12"),
            new ActionData(0x69, "F13"),
            new ActionData(0x6B, "F14"),
            new ActionData(0x71, "F15"),
            new ActionData(0x6A, "F16"),
            new ActionData(0x40, "F17"),
            new ActionData(0x4F, "F18"),
            new ActionData(0x50, "F19"),
            new ActionData(0x5A, "F20"),

            new ActionData(0x24, "Return"),
            new ActionData(0x4C, "Enter"),
            new ActionData(0x30, "Tab"),
            new ActionData(0x31, "Space"),
            new ActionData(0x33, "Delete"),
            new ActionData(0x35, "Escape"),
            new ActionData(0x37, "Command"),
            new ActionData(0x38, "Shift"),
            new ActionData(0x39, "Capslock"),
            new ActionData(0x3A, "Option"),
            new ActionData(0x3B, "Control"),
            new ActionData(0x7B, "Left Arrow"),
            new ActionData(0x7C, "Right Arrow"),
            new ActionData(0x7D, "Down Arrow"),
            new ActionData(0x7E, "Up Arrow"),
            new ActionData(0x72, "Help"),
            new ActionData(0x73, "Home"),
            new ActionData(0x74, "Page Up"),
            new ActionData(0x77, "End"),
            new ActionData(0x79, "Page Down"),

            new ActionData(0x41,"Keypad Decimal"),
            new ActionData(0x43,"Keypad Multiply"),
            new ActionData(0x45,"Keypad Plus"),
            new ActionData(0x4B,"Keypad Divide"),
            new ActionData(0x4C,"Keypad Enter"),
            new ActionData(0x4E,"Keypad Minus"),
            new ActionData(0x51,"Keypad Equals"),
            new ActionData(0x52,"Keypad 0"),
            new ActionData(0x53,"Keypad 1"),
            new ActionData(0x54,"Keypad 2"),
            new ActionData(0x55,"Keypad 3"),
            new ActionData(0x56,"Keypad 4"),
            new ActionData(0x57,"Keypad 5"),
            new ActionData(0x58,"Keypad 6"),
            new ActionData(0x59,"Keypad 7"),
            new ActionData(0x5B,"Keypad 8"),
            new ActionData(0x5C,"Keypad 9")

    ));
    
    /**
     * Starts empty and is filled by the next static block, ending with 113 entries in the order
     * special, letter, digit, punctuation, keypad. That order decides which entry a first-match
     * search by code returns.
     */
    public static ArrayList<ActionData> allKeys = new ArrayList<>();
    
    static {
        // Static initializers and blocks run in source order, so all five lists are already built
        // here. Moving this block above one of them would pass null to addAll and fail class
        // initialization. addAll copies references, so the same ActionData objects are shared, but
        // later adds or removes on a source list do not reach allKeys.
        allKeys.addAll(specialKeys);
        allKeys.addAll(letterKeys);
        allKeys.addAll(digitKeys);
        allKeys.addAll(punctuationKeys);
        allKeys.addAll(keypadKeys);
    }

    /**
     * Assigned only in the following static block; the field is not final, so other code can
     * replace the list.
     */
    public static ArrayList<ActionData> layoutKeys;
    static {
        // Holds only the AZERTY table: the same 104 ActionData objects in the same order. Later
        // adds or removes on azertyKeys are not reflected here.
        layoutKeys= new ArrayList<>();
        layoutKeys.addAll(azertyKeys);

    }
}
