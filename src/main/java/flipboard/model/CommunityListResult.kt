package flipboard.model

import app.store.JsonModel

class CommunityListResult : JsonModel()
