/*
 * Builds one FreeMarker Configuration that all instances share, loading templates from the
 * /queryTemplates classpath folder, and hands it out through a static getter. getConfiguration
 * returns null until some instance has called updateConfiguration and setup has succeeded.
 */
package com.tordetro.util.io;

import freemarker.cache.ClassTemplateLoader;
import freemarker.cache.MultiTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;

public class TemplateLoader {

	DefaultObjectWrapperBuilder owb = new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_27);

	private static volatile Configuration freemarkerConfiguration;

	// Builds the shared configuration once, on first call.
	public void updateConfiguration() {
		// The class lock plus the volatile field mean concurrent callers build the configuration
		// at most once and all see the finished object.
		synchronized (TemplateLoader.class) {
		try {
			if (freemarkerConfiguration == null) {
				Configuration cfg = new Configuration(Configuration.VERSION_2_3_27);
				ClassTemplateLoader queryTemplatesClassLoader = new ClassTemplateLoader(getClass(),
						"/queryTemplates");

				MultiTemplateLoader mtl = new MultiTemplateLoader(
						new freemarker.cache.TemplateLoader[] { queryTemplatesClassLoader });

				cfg.setTemplateLoader(mtl);
				cfg.setObjectWrapper(owb.build());
				// The field is assigned only after every setting succeeds, so after an exception
				// it stays null and the next call retries.
				freemarkerConfiguration = cfg;
			}

		} catch (Exception ex) {
			// Ignore, no logs for this

		}
		}
	}

	public static Configuration getConfiguration() {
		return freemarkerConfiguration;
	}

}
