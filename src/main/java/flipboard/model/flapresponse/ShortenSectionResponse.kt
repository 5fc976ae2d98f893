package flipboard.model.flapresponse

class ShortenSectionResponse : FlipboardBaseResponse()
