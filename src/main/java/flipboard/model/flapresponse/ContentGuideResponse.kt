package flipboard.model.flapresponse

class ContentGuideResponse : FlipboardBaseResponse()
