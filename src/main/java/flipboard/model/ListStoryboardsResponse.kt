package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

class ListStoryboardsResponse : FlipboardBaseResponse()
