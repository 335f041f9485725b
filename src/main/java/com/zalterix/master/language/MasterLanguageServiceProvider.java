/*
 * Supplies a LanguageService through the AutostartServiceProvider contract: create builds a new
 * one from the given context, and the start, resume, pause, stop and destroy hooks take no action,
 * so nothing here drives the service's lifecycle.
 */
package com.zalterix.master.language;

import com.zalterix.app.NVContext;
import com.zalterix.language.LanguageService;
import com.zalterix.services.AutostartServiceProvider;

public class MasterLanguageServiceProvider implements AutostartServiceProvider<LanguageService> {

    @Override
    public void start(NVContext nvContext, LanguageService languageService) {

    }

    @Override
    public void resume(NVContext nvContext, LanguageService languageService) {

    }

    @Override
    public void pause(NVContext nvContext, LanguageService languageService) {

    }

    @Override
    public void stop(NVContext nvContext, LanguageService languageService) {

    }

    @Override
    public void destroy(NVContext nvContext, LanguageService languageService) {

    }

    @Override
    public LanguageService create(NVContext nvContext) {
        return new LanguageService(nvContext);
    }
}
