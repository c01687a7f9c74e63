width:24
height:24
offsetX:0
offsetY:0
actions:1
action0:0,1,2,3
