package com.syrorio.rt.application;

/**
 * Where a subprogram's messages go (AgsSubprogram.setMessageDisplay).
 */
public interface AgiMessageDisplay
{
    public void displayMessage(String message);
}
