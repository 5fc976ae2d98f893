package flipboard.model

import app.store.JsonModel

class MentionLink : JsonModel()
