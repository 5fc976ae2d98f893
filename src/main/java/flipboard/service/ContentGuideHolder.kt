/*
 * Holds a ConfigContentGuide so it can be emitted through a subject.
 */
package flipboard.service

import flipboard.model.ConfigContentGuide

class ContentGuideHolder(val configContentGuide:ConfigContentGuide)
