package flipboard.gui.section.cover

import flipboard.model.Image

/** A contributor shown on a magazine cover: a name and an avatar image. */
class Contributor(val name: String, val image: Image?)
