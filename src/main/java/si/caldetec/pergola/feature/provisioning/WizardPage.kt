package si.caldetec.pergola.feature.provisioning

/** Which page of the provisioning wizard to render (separate from [ProvStep]). */
enum class WizardPage { SITE, CODE, CLAIMING, DONE }
