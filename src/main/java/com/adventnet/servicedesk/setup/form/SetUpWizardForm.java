/*
 * Records which wizard button was pressed, the setup module, whether to show the wizard and
 * whether this is a first login, all as Strings that start null and are returned as stored.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class SetUpWizardForm extends ActionForm{

    /**
     * Each button field is null until its setter is called with a value.
     */
    private String previousButton;
    private String nextButton;
    private String exitButton;
    private String setUpModule;
    private String showWizard;
    private String isFirstLogin;

    public String getPreviousButton() {
        return previousButton;
    }

    public void setPreviousButton(String previousButton) {
        this.previousButton = previousButton;
    }

    public String getNextButton() {
        return nextButton;
    }

    public void setNextButton(String nextButton) {
        this.nextButton = nextButton;
    }

    public String getExitButton() {
        return exitButton;
    }

    public void setExitButton(String exitButton) {
        this.exitButton = exitButton;
    }

    public String getSetUpModule() {
        return setUpModule;
    }

    public void setSetUpModule(String setUpModule) {
        this.setUpModule = setUpModule;
    }

    public String getShowWizard() {
        return showWizard;
    }

    public void setShowWizard(String showWizard) {
        this.showWizard = showWizard;
    }
    public String getIsFirstLogin() {
        return isFirstLogin;
    }

    /**
     * Writes the same isFirstLogin field as setIsFirstLogin below, so either setter feeds
     * getIsFirstLogin and whichever runs last decides its value.
     */
    public void setSetIsFirstLogin(String isFirstLogin) {
        this.isFirstLogin = isFirstLogin;
    }

    public void setIsFirstLogin(String isFirstLogin) {
        this.isFirstLogin = isFirstLogin;
    }
}
