package com.syrorio.des.ui.pagedesigner;

import com.syrorio.des.ui.designerbase.AgsDesigner;

/**
 * STAND-IN for the designer of pages (the designer is a separate program, not rebuilt here):
 * see AgsDesigner.
 */
public class AgsPageDesigner extends AgsDesigner
{
    public AgsPageDesigner()
    {
        super("com.syrorio.des.impl.pageconverter.PageConverter", "SilverStream/Pages/");
    }
}
