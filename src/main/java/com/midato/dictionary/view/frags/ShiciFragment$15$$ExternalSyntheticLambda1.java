/*
 * A Runnable that holds eight strings, an int and two lists given at construction. When run, it
 * passes them all in the same order to one method on its ShiciFragment$15 target, so the values
 * can be used at a later point.
 */
package com.midato.dictionary.view.frags;

import java.util.List;

public final class ShiciFragment$15$$ExternalSyntheticLambda1 implements Runnable {
    public final ShiciFragment$15 target;
    public final String text1;
    public final String text2;
    public final String text3;
    public final String text4;
    public final String text5;
    public final String text6;
    public final String text7;
    public final String text8;
    public final int number;
    public final List firstList;
    public final List secondList;

    public ShiciFragment$15$$ExternalSyntheticLambda1(ShiciFragment$15 target, String text1, String text2,
            String text3, String text4, String text5, String text6, String text7, String text8, int number,
            List firstList, List secondList) {
        this.target = target;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        this.text4 = text4;
        this.text5 = text5;
        this.text6 = text6;
        this.text7 = text7;
        this.text8 = text8;
        this.number = number;
        this.firstList = firstList;
        this.secondList = secondList;
    }

    @Override
    public final void run() {
        // The lists are passed by reference, so changes made to them after construction are
        // visible to the target method.
        target._lambda$onResponse$3$com_midato_dictionary_view_frags_ShiciFragment$15(text1, text2, text3, text4,
                text5, text6, text7, text8, number, firstList, secondList);
    }
}
