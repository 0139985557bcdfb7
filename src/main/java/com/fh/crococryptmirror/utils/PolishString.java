package com.fh.crococryptmirror.utils;

/**
 * Replaces every character outside a fixed set of allowed characters with '_'.
 */
public class PolishString
{
    private final static String alpha = "abcdefghijklmnopqrstuvwxyz0123456789_-.,! $öäü?#";
    private final static char replace = '_';


    /**
     * Each character is checked in lowercased form but the original character is kept, so "ABC"
     * stays "ABC" while "a/b" becomes "a_b".
     */
    public final static String main(String input)
    {
        StringBuffer sb = new StringBuffer();
        // Each character is lowercased on its own, whatever the default locale, so indexes stay
        // those of the input.
        int len = input.length();
        for(int i=0; i<len; i++)
        {
            char c = Character.toLowerCase(input.charAt(i));
            if(alpha.indexOf(c)<0)
            {
                sb.append(replace);
            }
            else
            {
                sb.append(input.charAt(i));
            }

        }
        return sb.toString();
    }
}
