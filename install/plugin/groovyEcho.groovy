// Answers the request it is given.
response = request
