'history'
